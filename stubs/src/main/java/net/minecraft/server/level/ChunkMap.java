// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

/** Loads and tracks a level's chunks; the stand-in has no background work. */
public class ChunkMap {
    /** The chunk ready to be sent at the packed position, or null while it is not ready. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkToSend(long pos) { return null; }
    /**
     * Always false in this stub; vanilla reports pending chunk work.
     */
    public boolean hasWork() {
        return false;
    }
}
