// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    public int getLoadedChunksCount() { return 0; }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
