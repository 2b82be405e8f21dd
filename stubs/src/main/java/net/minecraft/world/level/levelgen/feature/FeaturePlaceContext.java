// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

public record FeaturePlaceContext<T>(net.minecraft.world.level.WorldGenLevel level,
        net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator, net.minecraft.core.BlockPos origin, T config) {
}
