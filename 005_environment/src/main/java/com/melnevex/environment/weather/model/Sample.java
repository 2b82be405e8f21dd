package com.melnevex.environment.weather.model;

/**
 * The field's instantaneous answer for one column: precipitation, thunder potential, wind strength
 * and direction, cloud, fog, pressure, and whether the precipitation is convective.
 */
public record Sample(float precipitation,
                     float thunder,
                     float wind,
                     float windX,
                     float windZ,
                     float cloud,
                     float fog,
                     double pressure,
                     boolean convective) {

    /**
     * Precipitation above which a column counts as wet.
     */
    public static final float WET = 0.2F;

    /**
     * Thunder at or above which a wet column counts as thundering.
     */
    public static final float THUNDERING = 0.5F;

    /**
     * The calm sample.
     */
    public static final Sample FAIR = new Sample(0, 0, 0, 1, 0, 0, 0, 1, false);

    /**
     * Whether the column counts as wet.
     */
    public boolean wet() {
        return precipitation > WET;
    }

    /**
     * Whether the column is in a thunderstorm: thunder potential alone is not enough, the column
     * must also be wet.
     */
    public boolean thundering() {
        return thunder >= THUNDERING && precipitation > WET;
    }

    /**
     * Accumulates layers into one sample: precipitation and cloud by probabilistic union
     * (cover = 1 - prod(1 - c_i)), thunder and gust by max, wind by vector sum, pressure by sum.
     */
    public static final class Builder {

        private double dry;
        private double convectiveRain;
        private double steadyRain;
        private double thunder;
        private double gust;
        private double clear;
        private double pressure;
        private double windX;
        private double windZ;

        Builder reset() {
            // dry and clear start at 1 because they are products of (1 - c); the union is 1 minus
            // the product.
            dry = 1;
            clear = 1;
            gust = 0;
            thunder = 0;
            steadyRain = 0;
            convectiveRain = 0;
            pressure = 0;
            windX = 0;
            windZ = 0;
            return this;
        }

        /**
         * Accumulates a precipitation layer's strength.
         */
        void precipitation(double p, boolean convective) {
            if (p <= 0) {
                return;
            }
            // Capped at 1 so one layer can at most make dry zero, never negative.
            p = Math.min(1, p);
            // Two layers of 0.5 give dry 0.25, precipitation 0.75.
            dry *= 1 - p;
            if (convective) {
                convectiveRain = Math.max(convectiveRain, p);
            } else {
                steadyRain = Math.max(steadyRain, p);
            }
        }

        /**
         * Accumulates thunder potential.
         */
        void thunder(double t) {
            thunder = Math.max(thunder, t);
        }

        /**
         * Accumulates a discrete wind gust.
         */
        void gust(double g) {
            gust = Math.max(gust, g);
        }

        /**
         * Accumulates cloud amount.
         */
        void cloud(double c) {
            if (c > 0) {
                clear *= 1 - Math.min(1, c);
            }
        }

        /**
         * Accumulates a pressure offset.
         */
        void pressure(double change) {
            pressure += change;
        }

        /**
         * Accumulates a wind vector.
         */
        void wind(double x, double z) {
            windX += x;
            windZ += z;
        }

        /**
         * Reduces the accumulated layers to a sample.
         */
        Sample build() {
            double speed = Math.hypot(windX, windZ);
            double magnitude = Math.min(1, Math.max(speed, gust));
            // Below this speed the direction is undefined, so it falls back to +x, matching FAIR.
            float dx = speed > 1.0E-6 ? (float) (windX / speed) : 1;
            float dz = speed > 1.0E-6 ? (float) (windZ / speed) : 0;
            double p = 1 - dry;
            // Convective when the strongest convective layer outweighs the strongest steady one
            return new Sample((float) p,
                    (float) Math.min(1, thunder),
                    (float) magnitude,
                    dx,
                    dz,
                    (float) Math.max(1 - clear, Math.min(1, p * 1.5)),
                    0,
                    Math.clamp(1 + pressure, 0.9, 1.05),
                    convectiveRain > steadyRain);
        }
    }
}
