// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what this project calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Where biomes lie: answers the biome at a quart position. */
public abstract class BiomeSource {
    private Set<Holder<Biome>> possible;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can answer. */
    public Set<Holder<Biome>> possibleBiomes() {
        if (possible == null) {
            possible = collectPossibleBiomes().collect(Collectors.toUnmodifiableSet());
        }
        return possible;
    }

    /** A resolver answering every position from {@link #getNoiseBiome}. */
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Answers any one possible biome, or null; abstract in Minecraft.
        return possibleBiomes().stream().findFirst().orElse(null);
    }

    public void addDebugInfo(List<String> result, BlockPos feetPos, Climate.Sampler sampler) {
    }
}
