// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DebugLevelSource: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The debug world generator: every block state on a grid, in one biome. */
public class DebugLevelSource extends ChunkGenerator {
    public DebugLevelSource(Holder.Reference<Biome> biome) {
        super(new FixedBiomeSource(biome));
    }
}
