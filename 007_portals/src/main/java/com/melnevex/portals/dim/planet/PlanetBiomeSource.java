package com.melnevex.portals.dim.planet;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The planet's biome source. Biomes are read from the {@link PlanetModel}'s
 * map columns ({@link #createResolver}), and every {@link PlanetBiome} is
 * offered up front as a possible biome ({@link #collectPossibleBiomes}).
 */
public final class PlanetBiomeSource extends BiomeSource {

    public static final MapCodec<PlanetBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryOps.retrieveGetter(Registries.BIOME),
            PlanetSettings.CODEC.fieldOf("settings").forGetter(PlanetBiomeSource::settings)
    ).apply(instance, PlanetBiomeSource::new));

    private final PlanetSettings settings;
    private final Map<PlanetBiome, Holder<Biome>> holders = new EnumMap<>(PlanetBiome.class);

    /**
     * The world's map. Starts as a model built from the settings and can be
     * swapped for another one through {@link #bind}.
     */
    private volatile PlanetModel model;

    public PlanetBiomeSource(HolderGetter<Biome> biomes, PlanetSettings settings) {
        this.settings = settings;
        this.model = new PlanetModel(settings);
        for (PlanetBiome biome : PlanetBiome.values()) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME,
                    Identifier.withDefaultNamespace(biome.vanillaPath));
            // getOrThrow makes construction fail if any PlanetBiome's vanillaPath is missing from
            // the biome registry, so holders always has an entry for every enum value.
            holders.put(biome, biomes.getOrThrow(key));
        }
    }

    public PlanetSettings settings() {
        return settings;
    }

    public PlanetModel model() {
        return model;
    }

    /** Replaces the model this source reads its biomes from. */
    void bind(PlanetModel bound) {
        this.model = bound;
    }

    public Holder<Biome> holder(PlanetBiome biome) {
        return holders.get(biome);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Every PlanetBiome is reported as possible, whether or not the current model ever places
        // it.
        return holders.values().stream();
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Captured once for this resolver's whole lifetime: a rebind while it
        // is in use must never mix two models.
        PlanetModel model = this.model;
        return new BiomeResolver() {
            // Small direct-mapped cache of map columns, keyed by quart X and Z.
            private final long[] keys = new long[16];
            private final PlanetModel.Column[] values = new PlanetModel.Column[16];

            {
                // Long.MIN_VALUE marks a slot as empty, so the first lookup always misses; quart X
                // near the int minimum could in principle produce the same key.
                Arrays.fill(keys, Long.MIN_VALUE);
            }

            @Override
            public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
                // Packs quart X into the high 32 bits and quart Z into the low 32; masking Z keeps
                // a negative Z from sign-extending over X, so each column gets a distinct key.
                long key = (long) quartX << 32 ^ (quartZ & 0xFFFFFFFFL);
                // The mixed key picks one of 16 slots, so nearby columns spread out instead of
                // colliding on their low bits.
                int slot = (int) (PeriodicNoise.mix(key) & 15L);
                if (keys[slot] != key) {
                    keys[slot] = key;
                    // The +2 samples the centre of the 4-block quart cell, e.g. quart 3 maps to
                    // block 12 and is sampled at 14.
                    values[slot] = model.column(
                            QuartPos.toBlock(quartX) + 2,
                            QuartPos.toBlock(quartZ) + 2);
                }
                // Each cached column is looked up once per quart height, again at the cell's
                // centre block.
                return holders.get(values[slot].biomeAt(QuartPos.toBlock(quartY) + 2));
            }
        };
    }

    @Override
    public void addDebugInfo(List<String> result, BlockPos feetPos, Climate.Sampler sampler) {
        // Reads the volatile field on each access, so after a rebind these three reads could come
        // from different models.
        PlanetModel.Column column = model.column(feetPos.getX(), feetPos.getZ());
        double lat = model.latitude(feetPos.getZ());
        List<PlanetModel.Continent> continents = model.continents();
        // The index is range-checked because a column with no continent carries an index outside
        // the named list.
        String continent = column.continent() >= 0 && column.continent() < continents.size()
                ? ", " + continents.get(column.continent()).name() : "";
        result.add(String.format(Locale.ROOT,
                "Hard Hoof planet: latitude %.0f%s, temperature %.2f, humidity %.2f, %s%s",
                Math.abs(lat - 0.5) * 180.0, lat < 0.5 ? "N" : "S",
                column.temperature(), column.humidity(),
                column.biomeAt(feetPos.getY()).vanillaPath, continent));
    }
}
