package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The facts of an ordinary world, used wherever no live {@link PlanetFacts} answers: sea level at
 * {@link Physics#SEA_LEVEL_Y}, air temperature from the biome at sea level falling with altitude,
 * rock warming with depth, sea water that follows the ocean's profile and fresh water that follows
 * the air above it. Columns whose chunk is not loaded are taken as flat ground at sea level.
 */
public class DefaultPlanetFacts implements PlanetFacts {

    /** The temperature fresh water sinks toward with depth, where it is densest. */
    static final double DENSEST_WATER_C = 4.0;
    /** The depth over which fresh water gives way to {@link #DENSEST_WATER_C}. */
    static final double FRESH_MIXING_M = 10.0;

    public DefaultPlanetFacts() {
    }

    /**
     * Fresh water {@code depthM} below a surface under air at {@code surfaceAirC}: the surface
     * follows the air but does not fall below freezing, and deeper water drifts toward 4 °C.
     */
    public static double freshWaterC(double surfaceAirC, double depthM) {
        // Air below freezing still gives a 0 °C surface, so a frozen day never makes the top of
        // the water colder than freezing.
        double surface = Math.max(0.0, surfaceAirC);
        // Negative depths count as the surface. Example: 20 °C air at 10 m gives 4 + 16 × e^-1,
        // about 9.9 °C, and deep water nears 4 °C.
        return DENSEST_WATER_C + (surface - DENSEST_WATER_C) * Math.exp(-Math.max(0, depthM) / FRESH_MIXING_M);
    }

    /** A biome's temperature value (0.8 for plains) as °C at sea level. */
    static double biomeC(float temperature) {
        // Examples: 0.8 gives 15 °C, 0.0 gives -1 °C, 2.0 gives 39 °C.
        return 20.0 * temperature - 1.0;
    }

    @Override
    public Column column(Level level, int blockX, int blockZ) {
        int sea = Physics.SEA_LEVEL_Y;
        boolean loaded = level.hasChunk(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        // The ocean-floor heightmap gives the first y above the floor, so one less is the top
        // ground block. An unloaded column has ground one below sea level and its top at sea
        // level.
        int ground = loaded ? level.getHeight(Heightmap.Types.OCEAN_FLOOR, blockX, blockZ) - 1 : sea - 1;
        int top = loaded ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ) : ground + 1;
        // The water level is never below the block above ground, so a dry column has no water
        // depth.
        int water = Math.max(ground + 1, top);
        // Over a floor below sea level the biome is sampled at sea level. Unloaded columns read 15
        // °C.
        double seaLevelC = loaded
                ? biomeC(level.getBiome(new BlockPos(blockX, Math.max(ground, sea), blockZ)).value().getBaseTemperature())
                : 15.0;
        return new Flat(sea, ground, water, seaLevelC);
    }

    /** A column with a single temperature at sea level. */
    record Flat(int seaLevel, int groundY, int waterLevel, double seaLevelC) implements Column {
        @Override
        public double airTemperatureC(int y) {
            return Physics.airTemperatureC(seaLevelC, y - seaLevel);
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            // The block just under the surface is at depth 0.
            double depth = Math.max(0, surfaceY - 1 - y);
            // Sea-level air sets the salt argument: 13 °C gives 0.5, 28 °C gives 0, -2 °C gives 1.
            return salt ? Physics.seaTemperatureC(Physics.seaSurfaceTemperatureC(0.5 - (seaLevelC - 13.0) / 30.0), depth)
                    : freshWaterC(airTemperatureC(surfaceY), depth);
        }

        @Override
        public double rockTemperatureC(int y) {
            // Rock depth counts from the top ground block, which starts at the air temperature of
            // the block above it.
            return Physics.rockTemperatureC(airTemperatureC(groundY + 1), groundY - y, Physics.ROCK_GRADIENT_C_PER_KM);
        }

        /**
         * One block of leeway either way, so surfaces from sea level minus one to plus one are all
         * salt.
         */
        @Override
        public boolean salt(int y) {
            // Water whose surface stands at sea level is sea; lakes above it are fresh.
            return Math.abs(y - seaLevel) <= 1;
        }
    }
}
