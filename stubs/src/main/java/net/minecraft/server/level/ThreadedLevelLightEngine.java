// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: only what this project calls.
package net.minecraft.server.level;

/** The server's light engine, working off the main thread in the game; the stand-in computes no light. */
public class ThreadedLevelLightEngine extends net.minecraft.world.level.lighting.LevelLightEngine {
    public ThreadedLevelLightEngine() {
    }

    public ThreadedLevelLightEngine(net.minecraft.world.level.chunk.LightChunkGetter chunkSource, ChunkMap chunkMap, boolean hasSkyLight,
            net.minecraft.util.thread.ConsecutiveExecutor executor, ChunkTaskDispatcher dispatcher) {
        super(chunkSource, true, hasSkyLight);
    }

    protected void updateChunkStatus(net.minecraft.world.level.ChunkPos pos) { }
    /**
     * Completes at once with the chunk as given, where the game queues the lighting work and
     * completes the future after it runs.
     */
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> initializeLight(net.minecraft.world.level.chunk.ChunkAccess chunk, boolean lighted) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> lightChunk(net.minecraft.world.level.chunk.ChunkAccess chunk, boolean lighted) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }
    public java.util.concurrent.CompletableFuture<?> waitForPendingTasks(int x, int z) {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }
}
