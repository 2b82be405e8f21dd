// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
