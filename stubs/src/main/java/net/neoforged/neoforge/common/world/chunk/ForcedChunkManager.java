// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.ForcedChunkManager: only what this project calls.
package net.neoforged.neoforge.common.world.chunk;

public class ForcedChunkManager {
}
