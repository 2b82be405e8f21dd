// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent extends net.neoforged.bus.api.Event {
}
