// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Where a generator's structures may go; the stand-in keeps only what made it. */
public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final BiomeSource biomeSource;

    private ChunkGeneratorStructureState(long levelSeed, BiomeSource biomeSource) {
        this.levelSeed = levelSeed;
        this.biomeSource = biomeSource;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long levelSeed, BlockPos origin,
            BiomeSource biomeSource, Stream<Holder<StructureSet>> structureSets) {
        // Keeps only the seed and biome source, unlike Minecraft, which keeps structure sets.
        return new ChunkGeneratorStructureState(levelSeed, biomeSource);
    }
}
