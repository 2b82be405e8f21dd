// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ResourceHandlerSlot: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public class ResourceHandlerSlot {
}
