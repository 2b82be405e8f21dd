package com.melnevex.adventure.creature;

/** What a creature is doing, synced by ordinal. */
public enum CreatureAction {
    NONE,
    REST,
    UPRIGHT,
    DIG,
    HIDE,
    GRAZE,
    DECOMPRESSED;

    private static final CreatureAction[] VALUES = values();

    /** Out-of-range values fall back to NONE instead of throwing. */
    public static CreatureAction of(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }
}
