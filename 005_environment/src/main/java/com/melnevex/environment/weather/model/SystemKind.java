package com.melnevex.environment.weather.model;

/**
 * The pressure-system kinds: lows, highs and waves.
 */
public enum SystemKind {
    LOW, HIGH, WAVE;

    private static final SystemKind[] VALUES = values();

    public static SystemKind byId(int id) {
        // Out-of-range ids fall back to LOW instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : LOW;
    }
}
