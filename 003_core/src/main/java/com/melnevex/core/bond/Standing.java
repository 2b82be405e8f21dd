package com.melnevex.core.bond;

/**
 * One's standing with another, as one party sees it.
 *
 * <p>Ordered, so "at least" is a comparison of ordinals.
 */
public enum Standing {
    STRANGER,
    ALLIED,
    TRUSTED,
    SELF;

    /** This standing is at least {@code other}. */
    public boolean atLeast(Standing other) {
        // Relies on declaration order; inserting a constant in the wrong place changes every
        // comparison.
        return ordinal() >= other.ordinal();
    }

    public static Standing min(Standing a, Standing b) {
        // On equal standings both min and max return a.
        return a.ordinal() <= b.ordinal() ? a : b;
    }

    public static Standing max(Standing a, Standing b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    public String langKey() {
        return "bond.melnevex_core.standing." + name().toLowerCase(java.util.Locale.ROOT);
    }
}
