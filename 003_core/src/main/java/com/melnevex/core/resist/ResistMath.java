package com.melnevex.core.resist;

/**
 * The one formula every resistance-scaled number goes through.
 * <p>
 * Resistance runs from {@link #MIN} to {@link #MAX}: 0 is neutral, positive resistance cuts
 * what gets through, capped at {@link #MAX_REDUCTION}, and negative resistance increases it,
 * up to double at {@link #MIN}.
 */
public final class ResistMath {

    public static final double MIN = -100.0;
    public static final double MAX = 100.0;
    public static final double MAX_REDUCTION = 0.75;
    /** Strength an ailment gains per level. */
    public static final double STEP = 10.0;
    /** Strength of an ailment that no resistance can block. */
    public static final double UNBLOCKABLE = Double.POSITIVE_INFINITY;

    /** Degrees of tolerance band granted per point of thermal resistance. */
    public static final double DEGREES_PER_POINT = 0.5;

    private ResistMath() {}

    /** What a resistance value does to an incoming harm. */
    public enum Outcome {
        /** Untouched: nothing to resist, nothing to punish. */
        NONE,
        /** Partially warded: less gets through. */
        RESISTED,
        /** Fully warded: blocked outright. */
        IMMUNE,
        /** Weakness: more gets through. */
        WORSENED
    }

    /** Multiplier on how much of an incoming harm gets through: 1.0 neutral, 0.25 at +75, 2.0 at -100. */
    public static double factor(double resistance) {
        // NaN is treated as neutral so it can't spread into every scaled number.
        if (Double.isNaN(resistance)) return 1.0;
        double r = Math.clamp(resistance, MIN, MAX);
        // Example: +40 gives 0.6, +90 caps at 0.25, -50 gives 1.5, -100 gives 2.0.
        return r >= 0.0 ? 1.0 - Math.min(r / MAX, MAX_REDUCTION) : 1.0 - r / MAX;
    }

    /** How much of the harm was shed, in percent (negative when worsened). */
    public static int percent(double resistance) {
        // Example: resistance 40 gives factor 0.6, so 40; resistance -50 gives -50.
        return (int) Math.round((1.0 - factor(resistance)) * 100.0);
    }

    /** Strength of an ailment at a level: each level above 0 adds one {@link #STEP}. */
    public static double strength(double base, int level) { return base + STEP * Math.max(0, level); }

    /** Whether the resistance is enough to stop an ailment of the given strength outright. */
    public static boolean blocks(double resistance, double strength) {
        // Infinity is tested explicitly; without it an infinite resistance would block even
        // unblockable ailments.
        return !Double.isNaN(resistance) && !Double.isNaN(strength)
                && strength != UNBLOCKABLE && resistance >= strength;
    }

    /** Classifies the result of exposing an ailment of the given strength to a resistance. */
    public static Outcome outcome(double resistance, double strength) {
        if (blocks(resistance, strength)) return Outcome.IMMUNE;
        double f = factor(resistance);
        // Exactly 1.0 only at resistance 0 or NaN, which give NONE.
        return f < 1.0 ? Outcome.RESISTED : f > 1.0 ? Outcome.WORSENED : Outcome.NONE;
    }

    /** A one-shot amount into its landed share. */
    public static double scale(double resistance, double amount) { return amount * factor(resistance); }

    /**
     * An ailment window into its landed share. Guarantees at least one tick for any positive
     * input: full blocking goes through {@link Outcome#IMMUNE}, never through a rounded-to-zero
     * duration.
     */
    public static int scaleTicks(double resistance, int ticks) {
        if (ticks <= 0) return ticks;
        // Example: 200 ticks at +40 gives 120; 1 tick at +75 rounds 0.25 up to the floor of 1.
        // Doubling is capped at Integer.MAX_VALUE.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round((double) ticks * factor(resistance))));
    }

    /** A chance after resistance. Zero stays zero; both ends clamp. */
    public static double chance(double resistance, double base) {
        // Base is clamped after scaling, so a 0.6 chance at -100 resistance becomes 1.0.
        return Math.clamp(base * factor(resistance), 0.0, 1.0);
    }

    /** A worsening rate after resistance. */
    public static double worsening(double resistance, double rate) { return rate * factor(resistance); }

    /** A recovery rate after resistance: the lower the resistance, the slower the recovery. */
    public static double recovery(double resistance, double rate) { return rate / factor(resistance); }

    /** The degrees thermal resistance adds to each end of a temperature band (negative resistance shrinks it). */
    public static double widenDegrees(double thermal) {
        if (Double.isNaN(thermal)) return 0.0;
        // Upper end is capped at 75, matching MAX_REDUCTION, so at most 37.5 degrees; -100 shrinks
        // each end by 50.
        double t = Math.clamp(thermal, MIN, MAX * MAX_REDUCTION);
        return t * DEGREES_PER_POINT;
    }
}
