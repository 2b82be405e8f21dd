package com.melnevex.portals.dim.planet;

import java.util.function.DoubleBinaryOperator;

/**
 * The wind of a tall planet and how its relief meets it. Wind follows three belts per hemisphere,
 * by distance from the equator alone: easterly trades toward the equator, westerlies toward the
 * pole, easterly polar winds back toward the equator. Ground rising along the wind is windward
 * and wet; ground falling away lies in the rain shadow.
 */
public final class TallClimate {

    /** Half the span, in blocks, a point's windward slope is measured over. */
    static final double REACH = 32.0;

    private final DoubleBinaryOperator ground;
    private final int depth;
    private final double sea;

    /**
     * @param ground the ground height at a point
     * @param depth  the planet's extent north to south, in blocks
     * @param sea    ground below this counts as this (the sea surface has no slope)
     */
    TallClimate(DoubleBinaryOperator ground, int depth, double sea) {
        this.ground = ground;
        this.depth = depth;
        this.sea = sea;
    }

    /**
     * Distance from the equator as a share: 0 on the equator (half way down the tile), 1 at
     * either pole (the tile's edges, z = 0 and z = depth).
     */
    public static double fromEquator(double z, int depth) {
        // floorMod wraps z onto the tile, so depth must be positive. With depth 1000, z = 250 and
        // z = -250 (wrapped to 750) both give 0.5 from the equator.
        double latitude = Math.floorMod((long) Math.floor(z), depth) / (double) depth;
        return Math.min(1.0, Math.abs(latitude - 0.5) * 2.0);
    }

    /**
     * The belt wind as {east, south}, in units of the strongest belt wind.
     *
     * @param fromEquator 0 on the equator, 1 at the pole
     * @param north       whether the point lies in the northern half (smaller z): there the
     *                    equator is toward +z (south)
     */
    public static double[] wind(double fromEquator, boolean north) {
        double f = Math.clamp(fromEquator, 0.0, 1.0);
        // Calm at the belt boundaries (doldrums, horse latitudes, the polar front), strongest in
        // the middle of each belt.
        double speed = 0.2 + 0.8 * Math.abs(Math.sin(3.0 * Math.PI * f));
        // In the northern half the equator lies toward +z, so equatorward is +1 (south).
        double equatorward = north ? 1.0 : -1.0;
        double east;
        double meridional;
        if (f < 1.0 / 3.0) {
            // Trades: from the east, toward the equator.
            east = -1.0;
            meridional = equatorward;
        } else if (f < 2.0 / 3.0) {
            // Westerlies: from the west, toward the pole.
            east = 1.0;
            meridional = -equatorward;
        } else {
            // Polar easterlies: from the east, toward the equator.
            east = -1.0;
            meridional = equatorward;
        }
        // At its strongest a trade wind in the north is {-0.9, 0.4}. The wind is mostly zonal,
        // with a weaker meridional part.
        return new double[] {east * speed * 0.9, meridional * speed * 0.4};
    }

    /** The belt wind at block row {@code z}, as {east, south}. */
    public double[] windAt(double z) {
        return PlanetFactsImpl.beltWind(z, depth);
    }

    /**
     * The ground's slope along the wind at a point: positive where the wind climbs (windward),
     * negative in the lee, zero over the sea. Rise over run, measured {@link #REACH} blocks up
     * and down wind.
     */
    public double windward(double x, double z) {
        double[] w = windAt(z);
        double speed = Math.hypot(w[0], w[1]);
        // Written as a negated comparison, so a NaN speed also gives zero slope.
        if (!(speed > 1.0e-9)) {
            return 0.0;
        }
        double dx = w[0] / speed;
        double dz = w[1] / speed;
        // Sampling is upwind for up and downwind for down. Ground below the sea counts as the sea
        // surface, so the seabed's relief never makes a slope.
        double up = Math.max(sea, ground.applyAsDouble(x - dx * REACH, z - dz * REACH));
        double down = Math.max(sea, ground.applyAsDouble(x + dx * REACH, z + dz * REACH));
        // For example, upwind ground 100 and downwind ground 164 give 64 / 64 = 1.0, a steep
        // windward climb.
        return (down - up) / (2.0 * REACH);
    }
}
