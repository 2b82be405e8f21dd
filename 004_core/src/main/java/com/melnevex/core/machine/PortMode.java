package com.melnevex.core.machine;

/**
 * Which way a machine port lets a resource move.
 */
public enum PortMode {
    /** Moves resource only into the machine */
    INPUT(true, false),
    /** Moves resource only out of the machine */
    OUTPUT(false, true),
    /** Moves resource both into and out of the machine */
    BOTH(true, true),
    /** Moves no resource, in no direction. */
    OFF(false, false);

    /** Whether resource may enter the machine. */
    public final boolean allowsInput;

    /** Whether resource may leave the machine. */
    public final boolean allowsOutput;

    PortMode(boolean allowsInput, boolean allowsOutput) {
        this.allowsInput = allowsInput;
        this.allowsOutput = allowsOutput;
    }

    /**
     * Ids follow declaration order, so reordering the constants changes stored ids; out-of-range
     * ids fall back to OFF.
     */
    public static PortMode fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : OFF;
    }
}
