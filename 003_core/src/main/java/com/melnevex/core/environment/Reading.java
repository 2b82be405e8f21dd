package com.melnevex.core.environment;

/**
 * What {@link Environment#read} found at a position. Pressures are in kPa, temperatures in °C and
 * lengths in metres (one block is one metre).
 *
 * @param medium       what fills the block
 * @param pressureKpa  the total pressure
 * @param temperatureC the temperature of the medium
 * @param oxygenKpa    the oxygen partial pressure
 * @param depthM       how far below the water surface, 0 out of water
 * @param altitudeM    height above sea level, negative below it
 * @param zone         the sea's light zone, {@link LightZone#NONE} out of water
 * @param salt         whether the water is salt
 * @param floorM       water below the position, down to the bottom
 * @param coverM       blocks overhead
 * @param trend        where the air pressure is heading
 */
public record Reading(Medium medium, double pressureKpa, double temperatureC, double oxygenKpa,
                      double depthM, double altitudeM, LightZone zone, boolean salt,
                      double floorM, double coverM, Trend trend) {

    /** What fills a block. */
    public enum Medium { AIR, WATER, LAVA, SOLID }

    /** The sea's light zones, bounded by {@link Physics#SUNLIT_DEPTH_M} and {@link Physics#TWILIGHT_DEPTH_M}. */
    public enum LightZone {
        NONE, SUNLIT, TWILIGHT, MIDNIGHT;

        /** The zone at {@code depthM} metres below the water surface. */
        public static LightZone forDepth(double depthM) {
            // A depth exactly at a bound falls in the deeper zone. This never returns NONE, so
            // callers choose NONE out of water themselves.
            if (depthM < Physics.SUNLIT_DEPTH_M) return SUNLIT;
            return depthM < Physics.TWILIGHT_DEPTH_M ? TWILIGHT : MIDNIGHT;
        }
    }

    /** Where the air pressure is heading. */
    public enum Trend { FALLING, STEADY, RISING }

    /** The total pressure in atmospheres. */
    public double pressureAtm() {
        return Physics.kpaToAtm(pressureKpa);
    }

    /** Whether the position is in water. */
    public boolean underwater() {
        return medium == Medium.WATER;
    }

    /**
     * This reading with its numbers rounded to what an instrument shows (0.1 kPa, 0.1 °C, 0.1 m),
     * so two readings that differ only by noise compare equal.
     */
    public Reading rounded() {
        // Medium, zone, salt and trend are kept as they are; only the numbers are rounded.
        return new Reading(medium, tenth(pressureKpa), tenth(temperatureC), tenth(oxygenKpa),
                tenth(depthM), tenth(altitudeM), zone, salt, tenth(floorM), tenth(coverM), trend);
    }

    private static double tenth(double v) {
        // Math.round rounds halves upward: 1.25 becomes 1.3, but -1.25 becomes -1.2.
        return Math.round(v * 10.0) / 10.0;
    }
}
