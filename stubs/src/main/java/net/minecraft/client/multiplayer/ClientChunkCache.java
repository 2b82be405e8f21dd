// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
    public ClientChunkCache() { }
    public ClientChunkCache(ClientLevel level, int viewDistance) { }
    /** The loaded chunk at {@code (x, z)}, or null; the stand-in client loads no chunk. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return null;
    }
    public int getLoadedChunksCount() { return 0; }
    /**
     * True for every position, unlike the game.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
