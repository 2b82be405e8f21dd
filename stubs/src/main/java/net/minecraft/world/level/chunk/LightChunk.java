// Stand-in for Minecraft's net.minecraft.world.level.chunk.LightChunk: only what this project calls.
package net.minecraft.world.level.chunk;

/** A chunk as the light engine sees it: its blocks, sky light sources and emitting blocks. */
public interface LightChunk extends net.minecraft.world.level.BlockGetter {
    net.minecraft.world.level.lighting.ChunkSkyLightSources getSkyLightSources();

    /** Reports every block that emits light, at its world position. */
    void findBlockLightSources(java.util.function.BiConsumer<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> output);
}
