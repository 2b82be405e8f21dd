package com.melnevex.tech.pressure;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierTable;

import java.util.Locale;

/**
 * The kinds of gas machine: the compressor, the air separator and the gas
 * blender.
 *
 * {@link #first} is the entry tier; each kind carries its watts, efficiency
 * and filler flow at that tier.
 */
public enum GasMachine {
    /**
     * Each entry: first tier, then that tier's watts, efficiency and surface flow in L/s; other
     * tiers come from GasMachineTier.table.
     */
    COMPRESSOR(Tier.T2, 60, 0.40, 100),
    AIR_SEPARATOR(Tier.T3, 120, 0.45, 200),
    GAS_BLENDER(Tier.T3, 80, 0.45, 150);

    private final Tier first;
    /** The first tier's watts, efficiency, and filler flow. */
    private final double watts, efficiency, flowLps;

    GasMachine(Tier first, double watts, double efficiency, double flowLps) {
        this.first = first;
        this.watts = watts;
        this.efficiency = efficiency;
        this.flowLps = flowLps;
    }

    /** The kind's lower-case id. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public Tier first() {
        return first;
    }

    /** Watts at the entry tier. */
    double wattsAtFirst() {
        return watts;
    }

    /** Efficiency at the entry tier. */
    double efficiencyAtFirst() {
        return efficiency;
    }

    /** Surface L/s at the entry tier. */
    double flowAtFirst() {
        return flowLps;
    }

    public TierTable<GasMachineTier> table() {
        return GasMachineTier.table(this);
    }
}
