// Stand-in for Minecraft's net.minecraft.server.level.GenerationChunkHolder: only what this project calls.
package net.minecraft.server.level;

public class GenerationChunkHolder {
    /** The chunk if it has reached {@code status}, else null; the stand-in's holders hold none. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunkIfPresentUnchecked(net.minecraft.world.level.chunk.status.ChunkStatus status) { return null; }
}
