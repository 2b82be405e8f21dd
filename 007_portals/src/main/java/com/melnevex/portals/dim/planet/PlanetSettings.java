package com.melnevex.portals.dim.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

/**
 * Everything a planet world is generated from. The world is a tile of {@code sizeX} by
 * {@code sizeZ} chunks that repeats in both directions, so the planet can be walked around.
 *
 * @param seed        terrain seed; 0 means "take the world seed" (see {@link PlanetWorlds#terrainSeed})
 * @param sizeX       tile width in chunks
 * @param sizeZ       tile length in chunks
 * @param terrain     the relief style
 * @param climate     latitude bands, or one climate everywhere
 * @param ocean       share of the surface under the sea, in percent
 * @param rivers      whether rivers are cut by {@link Drainage}
 * @param caves       whether caves are carved
 * @param generation  generator version; {@link #GENERATION} for surface worlds, {@link #TALL} for tall ones
 * @param continents  how many continents the land is split into
 * @param structures  whether structures are placed
 * @param biomes      how large biome patches are
 */
public record PlanetSettings(long seed, int sizeX, int sizeZ, Terrain terrain, Climate climate, int ocean,
                             boolean rivers, boolean caves, int generation, int continents,
                             boolean structures, BiomeSize biomes) {

    /** The generator version new surface planets use. */
    public static final int GENERATION = 2;
    /** The generator version of tall planets: a deep world with the surface far above the floor. */
    public static final int TALL = 3;
    /** Continents a planet gets when none is chosen. */
    public static final int DEFAULT_CONTINENTS = 5;
    public static final int MAX_SIZE = 1024;
    public static final int MAX_CONTINENTS = 12;

    public static final Codec<PlanetSettings> CODEC = RecordCodecBuilder.<PlanetSettings>create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(PlanetSettings::seed),
            Codec.INT.fieldOf("size_x").forGetter(PlanetSettings::sizeX),
            Codec.INT.fieldOf("size_z").forGetter(PlanetSettings::sizeZ),
            Terrain.CODEC.optionalFieldOf("terrain", Terrain.HILLS).forGetter(PlanetSettings::terrain),
            Climate.CODEC.optionalFieldOf("climate", Climate.PLANET).forGetter(PlanetSettings::climate),
            Codec.INT.optionalFieldOf("ocean", 55).forGetter(PlanetSettings::ocean),
            Codec.BOOL.optionalFieldOf("rivers", true).forGetter(PlanetSettings::rivers),
            Codec.BOOL.optionalFieldOf("caves", true).forGetter(PlanetSettings::caves),
            Codec.INT.optionalFieldOf("generation", 1).forGetter(PlanetSettings::generation),
            Codec.INT.optionalFieldOf("continents", DEFAULT_CONTINENTS).forGetter(PlanetSettings::continents),
            Codec.BOOL.optionalFieldOf("structures", true).forGetter(PlanetSettings::structures),
            BiomeSize.CODEC.optionalFieldOf("biomes", BiomeSize.NORMAL).forGetter(PlanetSettings::biomes)
    ).apply(instance, PlanetSettings::new));

    /**
     * Rules every instance keeps, including copies made by with(). The three enums are never null.
     * Both sides lie in 1..1024 chunks. Ocean is clamped to 0..100, e.g. 120 becomes 100.
     * Continents are clamped to 1..12, e.g. 0 becomes 1.
     */
    public PlanetSettings {
        if (terrain == null || climate == null || biomes == null) {
            throw new IllegalArgumentException("planet settings need a terrain, a climate and a biome size");
        }
        if (sizeX < 1 || sizeZ < 1 || sizeX > MAX_SIZE || sizeZ > MAX_SIZE) {
            throw new IllegalArgumentException("planet size " + sizeX + "x" + sizeZ + " chunks is out of range");
        }
        ocean = Math.clamp(ocean, 0, 100);
        continents = Math.clamp(continents, 1, MAX_CONTINENTS);
    }

    /** A surface planet of the current generation with the default continents, biomes and structures. */
    public PlanetSettings(long seed, int sizeX, int sizeZ, Terrain terrain, Climate climate, int ocean,
                          boolean rivers, boolean caves) {
        this(seed, sizeX, sizeZ, terrain, climate, ocean, rivers, caves, GENERATION, DEFAULT_CONTINENTS,
                true, BiomeSize.NORMAL);
    }

    /** A square tall planet of {@code size} chunks. */
    public static PlanetSettings tall(long seed, int size, Terrain terrain, Climate climate, int ocean) {
        return new PlanetSettings(seed, size, size, terrain, climate, ocean, true, true, TALL,
                DEFAULT_CONTINENTS, true, BiomeSize.NORMAL);
    }

    /**
     * 16 blocks per chunk; at MAX_SIZE this is 16384, far from int overflow.
     */
    public int blocksX() {
        return sizeX * 16;
    }

    public int blocksZ() {
        return sizeZ * 16;
    }

    /**
     * Only exactly TALL counts; a generation above 3 would not be tall.
     */
    public boolean isTall() {
        return generation == TALL;
    }

    /** The same planet on the current generator: saved settings from older versions are brought up to date. */
    public PlanetSettings current() {
        // Compared with >=, so TALL (3) stays tall. Only generations below 2 are rewritten, and
        // the result is a new instance.
        return generation >= GENERATION ? this : withGeneration(GENERATION);
    }

    /** A copy with the components from {@code index} on, in the record's order, replaced by {@code values}. */
    private PlanetSettings with(int index, Object... values) {
        // The array must list the components in the record's declaration order, and the casts
        // below must match it. Adding or moving a component means changing this array, the casts
        // and every index passed by the withers. Values are boxed as their declared types
        // (withSeed boxes a long to Long), so the casts hold.
        Object[] c = {seed, sizeX, sizeZ, terrain, climate, ocean, rivers, caves, generation, continents, structures, biomes};
        // values is written over consecutive slots from index, so withSize fills slots 1 and 2 in
        // one call.
        System.arraycopy(values, 0, c, index, values.length);
        // Goes through the compact constructor, so every copy is checked and clamped again.
        return new PlanetSettings((Long) c[0], (Integer) c[1], (Integer) c[2], (Terrain) c[3], (Climate) c[4], (Integer) c[5],
                (Boolean) c[6], (Boolean) c[7], (Integer) c[8], (Integer) c[9], (Boolean) c[10], (BiomeSize) c[11]);
    }

    public PlanetSettings withSeed(long next) {
        return with(0, next);
    }

    public PlanetSettings withSize(int x, int z) {
        return with(1, x, z);
    }

    public PlanetSettings withTerrain(Terrain next) {
        return with(3, next);
    }

    public PlanetSettings withClimate(Climate next) {
        return with(4, next);
    }

    public PlanetSettings withOcean(int next) {
        return with(5, next);
    }

    public PlanetSettings withRivers(boolean next) {
        return with(6, next);
    }

    public PlanetSettings withCaves(boolean next) {
        return with(7, next);
    }

    public PlanetSettings withGeneration(int next) {
        return with(8, next);
    }

    public PlanetSettings withContinents(int next) {
        return with(9, next);
    }

    public PlanetSettings withStructures(boolean next) {
        return with(10, next);
    }

    public PlanetSettings withBiomes(BiomeSize next) {
        return with(11, next);
    }

    /** Relief styles: how high the land rises and how rough it is. */
    public enum Terrain {
        FLAT(6.0, 0.15),
        HILLS(28.0, 0.5),
        ISLANDS(22.0, 0.55),
        MOUNTAINS(70.0, 0.6);

        /**
         * The saved id is the lowercased constant name, so renaming a constant breaks saved
         * settings that use it.
         */
        public static final Codec<Terrain> CODEC = Ids.byId(Terrain.values(), Terrain::id, "terrain");

        /** Typical height of the land above the sea, in blocks. */
        public final double relief;
        /** Persistence of the detail octaves: how rough the land is. */
        public final double roughness;

        Terrain(double relief, double roughness) {
            this.relief = relief;
            this.roughness = roughness;
        }

        public String id() {
            // Locale.ROOT keeps ids the same whatever the default locale is.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * {@link #PLANET} runs from the frozen poles to the tropical equator; the others hold one
     * climate everywhere, at the temperature given.
     */
    public enum Climate {
        /**
         * NaN marks latitude bands. Test with bands(), since NaN never equals itself.
         */
        PLANET(Double.NaN),
        FROZEN(0.0),
        COLD(0.25),
        TEMPERATE(0.5),
        WARM(0.75),
        TROPICAL(1.0);

        public static final Codec<Climate> CODEC = Ids.byId(Climate.values(), Climate::id, "climate");

        /** Temperature 0 (frozen) to 1 (tropical) of a one-climate world; NaN for latitude bands. */
        public final double temperature;

        Climate(double temperature) {
            this.temperature = temperature;
        }

        /** Whether temperature follows latitude bands. */
        public boolean bands() {
            return Double.isNaN(temperature);
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How large biome patches are; the scale stretches the biome noise. */
    public enum BiomeSize {
        SMALL(0.5),
        NORMAL(1.0),
        LARGE(2.0),
        HUGE(4.0);

        public static final Codec<BiomeSize> CODEC = Ids.byId(BiomeSize.values(), BiomeSize::id, "biome size");

        public final double scale;

        BiomeSize(double scale) {
            this.scale = scale;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The enums' codecs, kept out of the record's own statics: an enum initialising through a
     * static method of the record would find the record's codec half built.
     */
    private static final class Ids {
        private Ids() {
        }

        static <E extends Enum<E>> Codec<E> byId(E[] values, java.util.function.Function<E, String> id, String what) {
            // Matches ids exactly and case-sensitively. Encoding writes the same id back, so a
            // round trip is stable.
            return Codec.STRING.comapFlatMap(name -> {
                for (E value : values) {
                    if (id.apply(value).equals(name)) {
                        return DataResult.success(value);
                    }
                }
                return DataResult.error(() -> "unknown planet " + what + ": " + name);
            }, id);
        }
    }
}
