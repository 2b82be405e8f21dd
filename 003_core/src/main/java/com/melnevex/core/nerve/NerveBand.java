package com.melnevex.core.nerve;

import java.util.Locale;

/** The five rungs, best to worst. */
public enum NerveBand {
    STEADY(61, 100),
    UNEASY(36, 60),
    SHAKEN(16, 35),
    FRAYING(1, 15),
    OVERWHELMED(0, 0);

    public static final NerveBand[] VALUES = values();

    private final int from;
    private final int to;

    NerveBand(int from, int to) {
        this.from = from;
        this.to = to;
    }

    /** The band for a raw 0..100 display reading. */
    public static NerveBand of(int points) {
        // Each test compares against the upper bound of the next rung down, so the from values are
        // never read here; for example 61 gives STEADY, 60 gives UNEASY, 15 gives FRAYING, and 0
        // or anything negative gives OVERWHELMED.
        if (points > UNEASY.to) return STEADY;
        if (points > SHAKEN.to) return UNEASY;
        if (points > FRAYING.to) return SHAKEN;
        // Values above 100 still come out as STEADY, since there is no upper clamp.
        return points > 0 ? FRAYING : OVERWHELMED;
    }

    /** The band for a value measured against the given max. */
    public static NerveBand of(float value, float max) {
        return of(NerveMath.points(value, max));
    }

    /** The rung's floor on the 0..100 scale. */
    public int from() { return this.from; }

    /** The rung's ceiling on the 0..100 scale. */
    public int to() { return this.to; }

    /**
     * Ordinals run best to worst, so true means this rung is the same as or worse than other, for
     * example FRAYING.atLeast(SHAKEN).
     */
    public boolean atLeast(NerveBand other) {
        return this.ordinal() >= other.ordinal();
    }

    /** Lowercase serial name. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key for the band's name. */
    public String langKey() {
        return "nerve.melnevex_core.band." + id();
    }
}
