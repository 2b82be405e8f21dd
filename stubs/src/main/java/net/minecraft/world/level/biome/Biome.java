// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: whether and what it lets fall, its temperature and its downfall. */
public class Biome {
    /**
     * Ignores pos, unlike Minecraft, where temperature drops with height above sea level.
     */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) { return climate.temperature() < 0.15F; }
    /** The temperate biome every stand-in level answers with. */
    public static final Biome DEFAULT = new Biome(new ClimateSettings(true, 0.8F, 0.4F));

    /** What falls from the sky at a place. */
    public enum Precipitation {
        NONE, RAIN, SNOW
    }

    /** The biome's climate values. */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }

    private final ClimateSettings climate;

    public Biome(ClimateSettings climate) {
        this.climate = climate;
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climate;
    }

    public boolean hasPrecipitation() {
        return climate.hasPrecipitation();
    }

    public float getBaseTemperature() {
        return climate.temperature();
    }

    /** Rain, or snow where it is cold enough; none in a dry biome. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        return climate.temperature() < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }
}
