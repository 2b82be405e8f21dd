package com.melnevex.core.tier;

import java.util.Optional;

/**
 * The ten technology tiers, T1 to T10. A tier's number is its position from 1, which is what
 * blocks, menus and saved data carry.
 */
public enum Tier {
    T1, T2, T3, T4, T5, T6, T7, T8, T9, T10;

    private static final Tier[] ALL = values();

    /** The tier's number, 1 to 10. */
    public int number() {
        return ordinal() + 1;
    }

    /** The tier with this number, or empty when the number is outside 1 to 10. */
    public static Optional<Tier> of(final int number) {
        return number < 1 || number > ALL.length ? Optional.empty() : Optional.of(ALL[number - 1]);
    }

    /** The tier with this number, the nearest one when the number is out of range. */
    public static Tier clamp(final int number) {
        return ALL[Math.clamp(number, 1, ALL.length) - 1];
    }
}
