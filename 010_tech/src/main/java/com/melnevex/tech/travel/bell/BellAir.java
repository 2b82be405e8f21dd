package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Physics;

/**
 * The diving bell's air, worked out in metres of water and litres of air.
 *
 * <p>The bell is open at the bottom, so the water wells up to a level {@code h}.  The air above
 * it is one pocket, and Boyle's law locks three things together: the air's volume is the hull's
 * minus the water risen, its pressure is the pressure at the water surface inside the hull, and
 * that pressure is the rim's pressure less {@code h/mPerAtm}.
 * Those give one quadratic for the level given the surface air, and the level gives the pocket.
 */
public final class BellAir {
    /** The two facts the geometry rests on. */
    public static final double INNER_HEIGHT = 2.5;
    public static final double AREA_M2 = 1.0;
    public static final double VOLUME_L = AREA_M2 * INNER_HEIGHT * 1_000.0;
    /** How far the grating sits above the floor. */
    public static final double GRATING = 0.1875;
    /** A rider's eyes stand this far above the bell's resting position. */
    public static final double EYE = 1.8075;
    /** Surface litres a rider breathes per minute at one atmosphere. */
    public static final double BREATH_L_PER_MIN = 12.0;
    /** Litres of air moved per pump stroke. */
    public static final double PUMP_STROKE_L = 40.0;
    /** Above this pressure a pump stroke moves no air. */
    public static final double PUMP_MAX_ATM = 6.5;

    private BellAir() {}

    /** The pocket the bell holds. */
    public record Pocket(double airL, double waterRise, double atm) {
        /** Fraction of the hull still filled with air. */
        public double share() {
            return airL / VOLUME_L;
        }

        /** Where the air starts, in metres above the floor. */
        public double airFrom() {
            return waterRise;
        }

        /** Whether something held this far above the floor is still inside air. */
        public boolean inAir(double aboveRim) {
            return aboveRim > waterRise && aboveRim <= INNER_HEIGHT;
        }

        /** Whether a rider's eyes are still above the water. */
        public boolean riderBreathes() {
            return inAir(EYE);
        }
    }

    /** The surface litres that fill the hull at a given rim pressure. */
    public static double fullAt(double rimAtm) {
        // A full hull holds VOLUME_L litres at rimAtm, so at 2 atm that is 2500 * 2 = 5000 surface
        // litres.
        return VOLUME_L * rimAtm;
    }

    /** The air pocket that the given surface litres make at the rim's pressure. */
    public static Pocket pocket(double surfaceL, double rimAtm, double metresPerAtm) {
        // A floor on the rim pressure avoids zero or negative pressure when the rim sits above the
        // surface.
        rimAtm = Math.max(1e-6, rimAtm);
        // Air at or beyond a full hull leaves no water inside; the excess is dealt with by vent.
        if (surfaceL >= fullAt(rimAtm)) {
            return new Pocket(VOLUME_L, 0.0, rimAtm);
        }
        // With no air the water stands at the hull's top and the pocket is empty.
        if (surfaceL <= 0.0) {
            double rise = INNER_HEIGHT;
            return new Pocket(0.0, rise, Math.max(1e-6, rimAtm - rise / metresPerAtm));
        }
        // V * (A - h/m) = surfaceL, with V = VOLUME * (1 - h/INNER)
        double a = 1.0 / (metresPerAtm * INNER_HEIGHT);
        double b = -(1.0 / metresPerAtm + rimAtm / INNER_HEIGHT);
        double c = rimAtm - surfaceL / VOLUME_L;
        // Clamping the discriminant at zero keeps rounding from turning a touching root into NaN.
        double disc = Math.max(0.0, b * b - 4.0 * a * c);
        // Of the two roots the smaller is the physical level; the larger lies past the hull
        // height, where the pocket volume would be negative.
        double x = (-b - Math.sqrt(disc)) / (2.0 * a);   // the small root: little water rises
        x = Math.clamp(x, 0.0, INNER_HEIGHT);
        double volume = VOLUME_L * (1.0 - x / INNER_HEIGHT);
        return new Pocket(volume, x, rimAtm - x / metresPerAtm);
    }

    /** The surface litres the hull can keep at this rim pressure; anything above vents. */
    public static double vent(double surfaceL, double rimAtm) {
        return Math.min(surfaceL, fullAt(rimAtm));
    }

    /** Surface litres a rider breathes each tick at this pressure. */
    public static double breathPerTick(double atm) {
        // 12 L/min is 0.2 L/s, or 0.01 L per tick at 20 ticks per second; deeper air is denser, so
        // at 4 atm a tick costs 0.04 surface litres.
        return (BREATH_L_PER_MIN / 60.0) / 20.0 * Math.max(1.0, atm);
    }

    /** How much air one pump stroke moves, by the pressure it pushes against. */
    public static double stroke(double atm) {
        return atm > PUMP_MAX_ATM ? 0.0 : PUMP_STROKE_L;
    }

    /** Minutes of breathing left at this pocket and depth, above what keeps the eyes in air. */
    public static double minutesLeft(Pocket pocket, double rimAtm, double metresPerAtm, double surfaceL) {
        // Only air beyond what keeps the water below the eyes counts as breathable time.
        double keep = surfaceAtWaterRise(EYE, rimAtm, metresPerAtm);
        double spare = surfaceL - keep;
        if (spare <= 0.0) {
            return 0.0;
        }
        // Breathing below 1 atm still costs the surface rate, matching breathPerTick.
        return spare / (BREATH_L_PER_MIN * Math.max(1.0, pocket.atm()));
    }

    /** The surface air that would leave the water at height {@code rise} inside the hull. */
    public static double surfaceAtWaterRise(double rise, double rimAtm, double metresPerAtm) {
        rise = Math.clamp(rise, 0.0, INNER_HEIGHT);
        return VOLUME_L * (1.0 - rise / INNER_HEIGHT) * (rimAtm - rise / metresPerAtm);
    }

    /** Water pressure at the bell's rim. */
    public static double rimAtm(double surfaceAtm, double depth, boolean sea) {
        return Physics.waterPressureAtm(surfaceAtm, depth, sea);
    }

    /** Metres of water per atmosphere, for sea water and for fresh water. */
    public static double metresPerAtm(boolean sea) {
        // Fresh water is less dense than sea water, so more metres make one atmosphere.
        return sea ? 10.06 : 10.33;
    }
}
