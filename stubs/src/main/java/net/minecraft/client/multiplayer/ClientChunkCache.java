// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    /** The loaded chunk at {@code (x, z)}, or null; the stand-in client loads no chunk. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return null;
    }
    public int getLoadedChunksCount() { return 0; }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
