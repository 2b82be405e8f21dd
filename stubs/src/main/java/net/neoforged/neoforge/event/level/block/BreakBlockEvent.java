// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.BreakBlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
