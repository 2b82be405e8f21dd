// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public class WorldlyContainerWrapper {
}
