package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;

import org.jspecify.annotations.Nullable;

/**
 * One column of a tall planet, as {@link TallRelief} measures it: the ground, the water over it,
 * the geological province it lies in and the climate at its surface.
 *
 * @param ground      top solid block
 * @param waterLevel  first block above the water surface; {@code ground + 1} on dry land
 * @param water       whether water stands above the ground
 * @param province    the geological province, which decides the deep deposits
 * @param shore       positive inland, negative offshore: roughly the distance from the coast in
 *                    continent radii
 * @param temperature 0 (frozen) to 1 (tropical), at the surface
 * @param humidity    0 (dry) to 1 (wet)
 * @param airC        air temperature at the surface, in °C
 * @param seaC        sea surface temperature, in °C
 * @param biome       surface biome
 * @param cave        the cave biome under this column, or null without caves
 */
public record TallColumn(int ground, int waterLevel, boolean water, Province province, double shore,
                         double temperature, double humidity, double airC, double seaC,
                         PlanetBiome biome, @Nullable PlanetBiome cave) {

    /** Where a column lies in the planet's crust. */
    public enum Province {
        /** Low sedimentary ground inland: coal, lead, iron. */
        BASIN,
        /** The old upland core of a continent. */
        INTERIOR,
        /** A quiet coast, its shelf and slope. */
        PASSIVE_MARGIN,
        /** A coast where plates meet: high coastal ranges. */
        ACTIVE_MARGIN,
        /** A volcanic island arc off an active coast. */
        ARC,
        /** A mid-ocean ridge. */
        RIDGE,
        /** A volcanic hotspot: seamounts and islands. */
        HOTSPOT,
        /** The deep ocean floor. */
        OCEAN_BASIN
    }

    /** Height of the ground above sea level; negative under it. */
    public int altitude() {
        return ground - TallTerrain.SEA;
    }

    /** Water blocks standing over the ground; 0 on dry land. */
    public int floorDepth() {
        // For example, waterLevel 64 over ground 50 gives 13 water blocks, y 51 to 63. On dry land
        // waterLevel is ground + 1, so the result is 0.
        return Math.max(0, waterLevel - 1 - ground);
    }

    /** Water temperature at {@code y}, measured down from this column's water surface. */
    public double waterTemperatureC(int y) {
        // waterLevel - 1 is the top water block, at depth 0. Blocks above it also count as depth
        // 0.
        return Physics.seaTemperatureC(seaC, Math.max(0, waterLevel - 1 - y));
    }

    /** Rock temperature at {@code y}: the air above the ground, warming with depth below it. */
    public double rockTemperatureC(int y) {
        if (y > ground) {
            // The first air block, ground + 1, is at height 0 above the ground.
            return Physics.airTemperatureC(airC, y - ground - 1);
        }
        // Under water the rock starts from the water at the floor; on land from the surface air.
        double top = water ? waterTemperatureC(ground) : airC;
        // The top solid block lies at depth 1. Under water, the start temperature is the water's
        // at the floor, floorDepth blocks down.
        return Physics.rockTemperatureC(top, (ground + 1) - y, Physics.ROCK_GRADIENT_C_PER_KM);
    }
}
