// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent extends net.neoforged.bus.api.Event {
}
