/*
 * Builds the level stem from which RuntimeDimensionManager.create constructs a runtime
 * ServerLevel. buildStem resolves the dimension type from the server's registry, derives a
 * per-dimension seed with deriveSeed and pairs both with the generator chosen by buildGenerator.
 * The derived seed becomes the stem's seed override, which create reads for the level's biome
 * seed. A registry miss or an unsupported kind surfaces as a runtime exception, which ensureLoaded
 * catches, logs and turns into an empty result.
 */
package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.util.OptionalLong;
import java.util.concurrent.Executor;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset;

/**
 * Turns a {@link DimensionDefinition} into the {@link LevelStem} a runtime
 * level is constructed from, using the server's own registries.
 */
public final class RuntimeLevelFactory {

    private RuntimeLevelFactory() {}

    /**
     * Mixes the world seed with the definition's own seed and a stable hash of
     * its id, so adding or reordering other dimensions never changes an
     * existing one's generation. MurmurHash3 fmix64-style finalizer for good
     * avalanche on small input differences.
     */
    public static long deriveSeed(long worldSeed, Identifier dimensionId, long specSeed) {
        // The definition's seed and the id's String hashCode are each multiplied by a different
        // odd constant and XORed into the world seed. The int hash is sign-extended to long before
        // its multiply, and every product wraps modulo 2^64. String.hashCode is fixed by the Java
        // spec, so an id yields the same seed on every run.
        long mixed = worldSeed
                ^ (specSeed * 0x9E3779B97F4A7C15L)
                ^ (dimensionId.toString().hashCode() * 0xC2B2AE3D27D4EB4FL);
        // Three shift-XOR steps with two multiplies between them spread each input bit across the
        // whole result, so ids differing by one character still get unrelated seeds.
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        mixed *= 0xC4CEB9FE1A85EC53L;
        mixed ^= mixed >>> 33;
        return mixed;
    }

    public static LevelStem buildStem(MinecraftServer server, DimensionDefinition definition) {
        RegistryAccess access = server.registryAccess();
        Holder<DimensionType> type = access.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(definition.type());
        long worldSeed = server.getWorldGenSettings().options().seed();
        long seed = deriveSeed(worldSeed, definition.id(), definition.generator().seed());
        ChunkGenerator generator = buildGenerator(server, definition);
        return new LevelStem(type, generator, OptionalLong.of(seed));
    }

    public static ChunkGenerator buildGenerator(MinecraftServer server, DimensionDefinition definition) {
        RegistryAccess access = server.registryAccess();
        // A switch expression with no default must cover every kind, so a new kind cannot be added
        // without a case here.
        return switch (definition.generator().kind()) {
            case PLANET -> {
                long worldSeed = server.getWorldGenSettings().options().seed();
                // A planet definition without planet settings fails here with
                // NoSuchElementException. The settings are rebased onto a terrain seed built from
                // the world seed, and the same object feeds both the biome source and the
                // generator so they agree.
                PlanetSettings requested =
                        definition.generator().planet().orElseThrow();
                PlanetSettings settings =
                        requested.withSeed(PlanetWorlds.terrainSeed(worldSeed, requested.seed()));
                yield new PlanetChunkGenerator(
                        new PlanetBiomeSource(access.lookupOrThrow(Registries.BIOME), settings),
                        settings);
            }
            case VOID -> VoidChunkGenerator.of(access.lookupOrThrow(Registries.BIOME)
                    .getOrThrow(Biomes.THE_VOID));
            case FLAT -> {
                // Without a preset the default flat preset is used; a preset id missing from the
                // world's registry throws IllegalStateException naming it.
                Identifier presetId = definition.generator().preset()
                        .orElse(GeneratorSpec.DEFAULT_FLAT_PRESET);
                ResourceKey<FlatLevelGeneratorPreset> key =
                        ResourceKey.create(Registries.FLAT_LEVEL_GENERATOR_PRESET, presetId);
                Holder<FlatLevelGeneratorPreset> preset = access
                        .lookupOrThrow(Registries.FLAT_LEVEL_GENERATOR_PRESET)
                        .get(key)
                        .orElseThrow(() -> new IllegalStateException(
                                "flat generator preset " + presetId
                                        + " is not present in this world's registries"));
                yield new FlatLevelSource(preset.value().settings());
            }
            case NOISE -> {
                Identifier settingsId = definition.generator().preset()
                        .orElse(GeneratorSpec.DEFAULT_NOISE_SETTINGS);
                ResourceKey<NoiseGeneratorSettings> key =
                        ResourceKey.create(Registries.NOISE_SETTINGS, settingsId);
                Holder<NoiseGeneratorSettings> settings =
                        access.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key);
                // Borrows the overworld generator's biome source, so this dimension's biomes
                // follow the overworld's layout; the overworld must already be loaded.
                yield new NoiseBasedChunkGenerator(
                        server.overworld().getChunkSource().getGenerator().getBiomeSource(),
                        settings);
            }
            case DEBUG -> new DebugLevelSource(
                    access.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS));
            // Externally owned dimensions can only be adopted, never rebuilt, so reaching this
            // case is an error.
            case EXTERNAL -> throw new IllegalStateException("external dimension "
                    + definition.id() + " cannot be reconstructed by MelneVex");
        };
    }

    /** Executor handed to newly constructed levels: vanilla's background worker pool. */
    public static Executor levelExecutor() {
        // The pool is shared with vanilla's own background work.
        return Util.backgroundExecutor();
    }
}
