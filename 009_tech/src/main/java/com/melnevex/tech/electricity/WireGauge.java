package com.melnevex.tech.electricity;

/**
 * Copper wire gauges: how much current a run of wire carries and how much it resists per block.
 * The thinnest, the entry tier, carries little and is safe to touch; thicker wire carries the
 * generators' and turbines' currents and shocks while energized.
 */
public enum WireGauge {
    /**
     * fromTier picks by position, so the nth constant is tier n; reordering these changes every
     * tier's gauge.
     */
    G1(1_000, 50, true),
    G2(4_000, 20, false),
    G3(10_000, 8, false),
    G4(25_000, 3, false);

    /** The most current a wire of this gauge carries. */
    public final int capacityMilliamps;
    public final int resistanceMilliohmsPerBlock;
    /** Whether touching it never shocks. */
    public final boolean touchSafe;

    WireGauge(int capacityMilliamps, int resistanceMilliohmsPerBlock, boolean touchSafe) {
        this.capacityMilliamps = capacityMilliamps;
        this.resistanceMilliohmsPerBlock = resistanceMilliohmsPerBlock;
        this.touchSafe = touchSafe;
    }

    /** The gauge of a tier, clamped to 1..4. */
    public static WireGauge fromTier(int tier) {
        // Out-of-range tiers clamp: 0 or below gives G1, 9 gives G4. The -1 maps tier 1 to index
        // 0.
        return values()[Math.clamp(tier, 1, values().length) - 1];
    }
}
