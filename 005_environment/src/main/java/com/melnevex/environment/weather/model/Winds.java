package com.melnevex.environment.weather.model;

/**
 * The steering field. Two regimes: a single prevailing breeze swinging with two
 * seeded sinusoids, or a banded field whose belts depend on the distance from
 * the equator.
 */
public record Winds(
        int width,
        int depth,
        boolean belts,
        float heading,
        float swing1,
        int period1,
        float phase1,
        float swing2,
        int period2,
        float phase2) {
    public static final double TICKS_PER_SECOND = 20.0;

    /** Belt wind amplitudes. */
    public static final double TRADES = 0.26;
    public static final double WESTERLIES = 0.36;
    public static final double POLAR = 0.3;
    /** Amplitude of the along-band surge. */
    public static final double CALM_DRIFT = 0.14;

    /** Speed of the single prevailing breeze. */
    public static final double ONE_WIND = 0.3;
    private static final double BREEZE = 1.2;

    public static Winds of(long seed, int width, int depth, boolean belts) {
        // Each parameter uses its own hash index, so swings and periods are independent for one
        // seed: period1 in 60000..100000, period2 in 14000..22000.
        return new Winds(width, depth, belts,
                (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 101))),
                (float) (0.35 + 0.35 * Seeded.unit(Seeded.hash(seed, 102))),
                60_000 + (int) (40_000 * Seeded.unit(Seeded.hash(seed, 103))),
                (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 104))),
                (float) (0.15 + 0.15 * Seeded.unit(Seeded.hash(seed, 105))),
                14_000 + (int) (8_000 * Seeded.unit(Seeded.hash(seed, 106))),
                (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 107))));
    }

    /** Fraction from the equator, 0..1 (poles at 1). */
    public double fromEquator(double z) {
        // Equator at depth/2 gives 0; rows 0 and depth give 1. For depth 1000, z = 250 gives 0.5.
        return Math.abs(Periodic.wrap(z, depth) / depth - 0.5) * 2.0;
    }

    /** Whether the row lies in the northern hemisphere. */
    public boolean north(double z) {
        return Periodic.wrap(z, depth) < depth / 2.0;
    }

    /** A row at a fraction from the equator on the given side, wrapped into the map. */
    public double row(double fromEquator, boolean north) {
        double half = depth / 2.0;
        return Periodic.wrap(north ? half - fromEquator * half : half + fromEquator * half,
                depth);
    }

    /** The belt direction as [east, z]. */
    public static void belt(double fromEquator, boolean north, double[] out) {
        // sin(3πf) changes sign at f = 1/3 and 2/3, giving three belts; east is negative near the
        // equator and poles.
        double east = -Math.sin(3 * Math.PI * fromEquator);
        double poleward = 0.4 * east;
        out[0] = east;
        // Poleward motion is 0.4 of the east component, with its z sign flipped by hemisphere.
        out[1] = north ? -poleward : poleward;
    }

    /** Breeze angle with its two deviations. A pure function of the clock. */
    public double heading(long clock) {
        return heading
                + swing1 * Math.sin(Math.PI * 2 * clock / period1 + phase1)
                + swing2 * Math.sin(Math.PI * 2 * clock / period2 + phase2);
    }

    /** Steering velocity in blocks/tick, from the clock and the row: a pure function. */
    public void steering(double z, long clock, double[] out) {
        if (!belts) {
            double h = heading(clock);
            // At 0.3 blocks per second this is 0.015 blocks per tick.
            out[0] = Math.cos(h) * ONE_WIND / TICKS_PER_SECOND;
            out[1] = Math.sin(h) * ONE_WIND / TICKS_PER_SECOND;
            return;
        }
        double f = fromEquator(z);
        belt(f, north(z), out);
        double east = out[0];
        double south = out[1];
        double amp = TRADES
                + (WESTERLIES - TRADES) * Periodic.smoothstep(0.25, 0.42, f)
                - (WESTERLIES - POLAR) * Periodic.smoothstep(0.6, 0.75, f);
        // Along-band surge, strongest where the belt wind is weak
        double calm = -CALM_DRIFT * Math.cos(1.5 * Math.PI * f) * (1.0 - Math.abs(east));
        out[0] = (amp * east + calm) / TICKS_PER_SECOND;
        out[1] = amp * 0.5 * south / TICKS_PER_SECOND;
    }

    /** The surface wind: the steering velocity scaled up. */
    public void surface(double z, long clock, double[] out) {
        steering(z, clock, out);
        // Scaling by 20/1.2 turns per-tick steering into surface wind; 0.015 becomes 0.25.
        double k = TICKS_PER_SECOND / BREEZE;
        out[0] *= k;
        out[1] *= k;
    }

    /** Convection factor by distance from the equator, strongest near the equator. */
    public double convection(double z) {
        if (!belts) {
            return 1.0;
        }
        double f = fromEquator(z);
        // Four ramps join continuously: 1.15 to 0.15 by f = 0.33, up to 0.45 by 0.5, down to 0.1
        // by 0.8.
        if (f < 0.12) {
            return 1.15;
        }
        if (f < 0.33) {
            return 1.15 + (0.15 - 1.15) * Periodic.smoothstep(0.12, 0.33, f);
        }
        if (f < 0.5) {
            return 0.15 + (0.45 - 0.15) * Periodic.smoothstep(0.33, 0.5, f);
        }
        if (f < 0.8) {
            return 0.45 + (0.1 - 0.45) * Periodic.smoothstep(0.5, 0.8, f);
        }
        return 0.1;
    }
}
