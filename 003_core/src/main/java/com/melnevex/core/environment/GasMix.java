package com.melnevex.core.environment;

/**
 * A gas mix by volume fraction: oxygen, nitrogen, methane and carbon dioxide, summing to one.
 */
public record GasMix(double oxygen, double nitrogen, double methane, double carbonDioxide) {
    /** The lower explosive limit of methane. */
    public static final double METHANE_LEL = 0.05;

    /** The upper explosive limit of methane. */
    public static final double METHANE_UEL = 0.15;

    /** The least oxygen fraction at which a methane mix counts as explosive. */
    public static final double BURNS_ABOVE_OXYGEN = 0.12;

    /** The oxygen fraction below which a flame goes out. */
    public static final double FLAME_OUT_OXYGEN = 0.165;

    /** The carbon dioxide fraction of clean air. */
    public static final double AIR_CO2 = 0.0004;

    /** Clean outside air. */
    public static final GasMix AIR = new GasMix(0.2095, 0.7901, 0, AIR_CO2);

    /**
     * @throws IllegalArgumentException when any component is negative or they do not sum to one
     */
    public GasMix {
        if (oxygen < 0 || nitrogen < 0 || methane < 0 || carbonDioxide < 0) {
            throw new IllegalArgumentException("a gas fraction below zero: "
                    + oxygen + ", " + nitrogen + ", " + methane + ", " + carbonDioxide);
        }
        double sum = oxygen + nitrogen + methane + carbonDioxide;
        // The tolerance absorbs rounding from arithmetic such as mixedWith.
        if (Math.abs(sum - 1) > 1.0e-6) {
            throw new IllegalArgumentException("gas fractions sum to " + sum + ", not 1");
        }
    }

    /** A mix with the given oxygen, methane and carbon dioxide; the remainder is nitrogen. */
    public static GasMix of(double oxygen, double methane, double carbonDioxide) {
        // If the other three exceed one, nitrogen goes negative and the constructor throws.
        return new GasMix(oxygen, 1.0 - oxygen - methane - carbonDioxide, methane, carbonDioxide);
    }

    /** {@link #oxygen} as a partial pressure at the given total pressure. */
    public double oxygenKpa(double pressureKpa) {
        return oxygen * pressureKpa;
    }

    /** Whether methane lies within its explosive limits with enough oxygen to burn. */
    public boolean explosive() {
        // Both limits are inclusive: 5% and 15% methane count as explosive.
        return methane >= METHANE_LEL && methane <= METHANE_UEL && oxygen >= BURNS_ABOVE_OXYGEN;
    }

    /** This mix blended toward {@code other} by {@code share}, clamped to [0, 1]. */
    public GasMix mixedWith(GasMix other, double share) {
        // A linear blend of two mixes that each sum to one also sums to one, within rounding.
        double k = Math.clamp(share, 0, 1);
        double keep = 1.0 - k;
        return new GasMix(
                oxygen * keep + other.oxygen * k,
                nitrogen * keep + other.nitrogen * k,
                methane * keep + other.methane * k,
                carbonDioxide * keep + other.carbonDioxide * k);
    }
}
