package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

import java.util.Arrays;

/**
 * The body's decompression state: four compartments, each taking up and
 * shedding nitrogen and helium at its own half-time, with Bühlmann-style
 * tolerated-supersaturation ceilings.
 */

public final class Tissues {

    public static final int COUNT = 4;

    /** Nitrogen half-times. */
    public static final double[] HALF_N2 = {15, 60, 240, 960};

    /** Helium half-times. */
    public static final double[] HALF_HE = {5.7, 22.6, 90.6, 362.0};

    /** Bühlmann a and b coefficients: tolerated ambient = (tension − a·gf) / (gf/b − gf + 1). */
    static final double[] A_N2 = {1.1696, 0.7562, 0.4000, 0.2835};
    static final double[] B_N2 = {0.5578, 0.7825, 0.8910, 0.9477};
    static final double[] A_HE = {1.6189, 1.0458, 0.6502, 0.5181};
    static final double[] B_HE = {0.4770, 0.7223, 0.8553, 0.9122};

    /** Nitrogen fraction of air. */
    public static final double AIR_N2 = 0.7905;

    final double[] n2 = new double[COUNT];
    final double[] he = new double[COUNT];

    public Tissues() {
        // A new body starts saturated with air at 1 atm.
        equilibrate(1.0);
    }

    Tissues(double[] n2, double[] he) {
        System.arraycopy(n2, 0, this.n2, 0, COUNT);
        System.arraycopy(he, 0, this.he, 0, COUNT);
    }

    /** Snap every compartment to equilibrium with air at this ambient pressure, helium cleared. */
    public void equilibrate(double ambient) {
        Arrays.fill(n2, alveolar(ambient, AIR_N2));
        Arrays.fill(he, 0);
    }

    /** Alveolar inspired tension of a fraction past the water vapour. */
    public static double alveolar(double ambient, double fraction) {
        // Both the pressure less vapour and the fraction are floored at zero, so thin air never
        // gives a negative tension.
        return Math.max(0, ambient - Physiology.WATER_VAPOUR_ATM) * Math.max(0, fraction);
    }

    /**
     * Breathe for {@code seconds} at {@code ambient} with the given gas
     * fractions, each compartment moving towards the alveolar tension by its
     * own half-time. {@code offGassing} divides the half-time while a
     * compartment off-gasses, so gas is shed up to that many times faster than
     * it is taken up.
     */
    public void breathe(double seconds, double ambient, double n2f, double heF, double offGassing) {
        double pn2 = alveolar(ambient, n2f);
        double phe = alveolar(ambient, heF);
        for (int i = 0; i < COUNT; i++) {
            n2[i] = haldane(n2[i], pn2, seconds, HALF_N2[i], offGassing);
            he[i] = haldane(he[i], phe, seconds, HALF_HE[i], offGassing);
        }
    }

    static double haldane(double tissue, double alveolar, double seconds, double halfMin, double offGassing) {
        // Only off-gassing is sped up; offGassing below 1 is treated as 1, so shedding is never
        // slower than uptake.
        double thalf = alveolar >= tissue ? halfMin : halfMin / Math.max(1, offGassing);
        // Each half-time closes half the gap, e.g. tension 2, alveolar 1, one half-time gives 1.5.
        return alveolar + (tissue - alveolar) * Math.pow(2, -seconds / (thalf * 60));
    }

    public double nitrogen(int i) {
        return n2[i];
    }

    public double helium(int i) {
        return he[i];
    }

    /** Total inert gas tension of a compartment. */
    public double tension(int i) {
        return n2[i] + he[i];
    }

    /** The loading-weighted a coefficient for a (possibly mixed) gas. */
    public double a(int i) {
        double p = tension(i);
        // An empty compartment falls back to the nitrogen coefficients to avoid dividing by zero.
        if (p <= 0) return A_N2[i];
        return (A_N2[i] * n2[i] + A_HE[i] * he[i]) / p;
    }

    /** The loading-weighted b coefficient for a (possibly mixed) gas. */
    public double b(int i) {
        double p = tension(i);
        if (p <= 0) return B_N2[i];
        return (B_N2[i] * n2[i] + B_HE[i] * he[i]) / p;
    }

    /**
     * Where the compartment's tension sits between ambient (0) and its
     * M-value (1); infinite when the M-value is not above ambient.
     */
    public double supersaturation(int i, double ambient) {
        double b = b(i);
        double m = a(i) + ambient / b;
        double margin = m - ambient; // M-value above ambient
        // A non-positive margin would divide by zero or flip the sign, so it reads as infinitely
        // supersaturated.
        if (margin <= 0) return Double.POSITIVE_INFINITY;
        return (tension(i) - ambient) / margin;
    }

    /** The worst compartment's supersaturation. */
    public double maxSupersaturation(double ambient) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < COUNT; i++) max = Math.max(max, supersaturation(i, ambient));
        return max;
    }

    /** Tolerated ambient pressure for one compartment at gradient factor {@code gf}. */
    public double tolerated(int i, double gf) {
        double a = a(i), b = b(i);
        // At gf 1 the denominator is 1/b, so the result is (tension − a)·b, the plain Bühlmann
        // tolerated pressure.
        return (tension(i) - a * gf) / (gf / b - gf + 1);
    }

    /** The highest tolerated ambient pressure of all compartments, never below zero. */
    public double ceilingAtm(double gf) {
        // Starting at 0 clamps the result, so a loading no compartment limits gives 0 and not a
        // negative value.
        double max = 0;
        for (int i = 0; i < COUNT; i++) max = Math.max(max, tolerated(i, gf));
        return max;
    }

    /** The ceiling as a depth below a surface at {@code basePressureAtm}. */
    public double ceilingDepthM(double gf, double basePressureAtm, double mPerAtm) {
        return (ceilingAtm(gf) - basePressureAtm) * mPerAtm;
    }

    /** The highest altitude this loading tolerates; infinite when no compartment sets a ceiling. */
    public double safeAltitudeM(double gf) {
        double p = ceilingAtm(gf);
        // A zero ceiling means no compartment limits ascent, so any altitude is tolerated.
        if (p <= 0) return Double.POSITIVE_INFINITY;
        return com.melnevex.core.environment.Physics.altitudeForPressureM(p);
    }

    public Tissues copy() {
        return new Tissues(n2, he);
    }
}
