// Stand-in for Minecraft's net.minecraft.world.level.chunk.LightChunkGetter: only what this project calls.
package net.minecraft.world.level.chunk;

/** Where a light engine reads its chunks and level from, and tells of changed light sections. */
public interface LightChunkGetter {
    /** The chunk at chunk coordinates, or null when it is not loaded. */
    @org.jspecify.annotations.Nullable LightChunk getChunkForLighting(int chunkX, int chunkZ);

    net.minecraft.world.level.BlockGetter getLevel();

    /** Light of a section changed; nothing listens in the stand-in. */
    default void onLightUpdate(net.minecraft.world.level.LightLayer layer, net.minecraft.core.SectionPos pos) {
    }
}
