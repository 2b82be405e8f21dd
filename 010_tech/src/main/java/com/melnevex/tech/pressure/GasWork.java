package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Physics;

/**
 * Energy costs of gas work: real joules from ideal-gas physics, converted to
 * game joules through a machine's efficiency.
 */
public final class GasWork {

    private GasWork() {}

    /** Game joules per real joule. */
    public static final double GAME_PER_REAL = 0.001;

    /** Joules per atmosphere-litre. */
    public static final double J_PER_ATM_L = 101.325;

    /** Mole fraction of helium in air. */
    public static final double AIR_HELIUM = 0.00000524;

    /**
     * Real joules to raise a vessel of {@code volumeL} litres from
     * {@code fromAtm} to {@code toAtm} with gas drawn at {@code srcAtm};
     * zero when there is nothing to fill.
     */
    public static double fillRealJ(double volumeL, double fromAtm, double toAtm, double srcAtm) {
        if (toAtm <= fromAtm || volumeL <= 0 || srcAtm <= 0) {
            return 0;
        }
        // A fill is the held work at the end pressure less that already done at the start, floored
        // at zero.
        return Math.max(0, held(volumeL, toAtm, srcAtm) - held(volumeL, fromAtm, srcAtm));
    }

    // Compression work to hold the vessel at atm, less the work the source pressure does itself.
    private static double held(double volumeL, double atm, double srcAtm) {
        // No compression is needed while the vessel is at or below the source pressure.
        if (atm <= srcAtm) {
            return 0;
        }
        double m3 = volumeL / 1000;
        // 101325 Pa is one atmosphere; this part is the plain push work the source line supplies.
        return Physics.compressionWorkJ(atm, m3, srcAtm) - (atm - srcAtm) * m3 * 101325.0;
    }

    /**
     * Real joules to push {@code surfaceL} surface litres of a gas already held at
     * {@code fromAtm} up to {@code toAtm}.
     */
    public static double boostRealJ(double surfaceL, double fromAtm, double toAtm) {
        if (surfaceL <= 0 || toAtm <= fromAtm || fromAtm <= 0) {
            return 0;
        }
        // The surface litres are turned into their volume at toAtm before compressing.
        return Physics.compressionWorkJ(toAtm, surfaceL / 1000 / toAtm, fromAtm);
    }

    /**
     * Real joules per litre to separate a gas making up {@code heFraction} of
     * its mix: {@code J_PER_ATM_L * ln(1 / heFraction)}.
     */
    public static double extractRealJPerL(double heFraction) {
        if (heFraction <= 0 || heFraction >= 1) {
            return 0;
        }
        return J_PER_ATM_L * Math.log(1 / heFraction);
    }

    /**
     * Real joules per litre of air (at O₂ fraction {@code o2}) to split it into
     * its oxygen and the rest, from the ideal mixing entropy.
     */
    public static double splitAirRealJPerL(double o2) {
        // Clamped away from 0 and 1 so both logarithms stay finite.
        double x = Math.clamp(o2, 1e-9, 1 - 1e-9);
        return -J_PER_ATM_L * (x * Math.log(x) + (1 - x) * Math.log(1 - x));
    }

    /**
     * Real joules to pump {@code volumeM3} from {@code inAtm} out against
     * {@code outAtm}; zero when the outside pressure is not higher.
     */
    public static double pumpRealJ(double volumeM3, double inAtm, double outAtm) {
        if (outAtm <= inAtm || volumeM3 <= 0) {
            return 0;
        }
        return (outAtm - inAtm) * 101325.0 * volumeM3;
    }

    /** Game joules for {@code realJ} real joules at the given {@code efficiency}. */
    public static double gameJ(double realJ, double efficiency) {
        // Efficiency is clamped to at least 1e-6, so zero cannot divide by zero; 1000 real J at
        // 0.5 gives 2 game J.
        return realJ * GAME_PER_REAL / Math.clamp(efficiency, 1e-6, 1);
    }

    /**
     * The highest {@code p ≤ toAtm} a vessel at {@code fromAtm} (line at
     * {@code srcAtm}) reaches spending at most {@code gameJ} at
     * {@code efficiency}, found by bisection.
     */
    public static double fillReach(double volumeL, double fromAtm, double toAtm, double srcAtm, double gameJ, double efficiency) {
        if (toAtm <= fromAtm) {
            return fromAtm;
        }
        // If the whole fill fits the budget, bisection is skipped.
        if (gameJ(fillRealJ(volumeL, fromAtm, toAtm, srcAtm), efficiency) <= gameJ) {
            return toAtm;
        }
        double lo = fromAtm;
        double hi = toAtm;
        // At most 60 halvings, stopping early once the interval is within 1e-7 atm.
        for (int i = 0; i < 60 && hi - lo > 1e-7; i++) {
            double mid = (lo + hi) / 2;
            if (gameJ(fillRealJ(volumeL, fromAtm, mid, srcAtm), efficiency) <= gameJ) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Returns the low bound, so the reported pressure never costs more than the budget.
        return lo;
    }

    /**
     * Real joules to move {@code surfaceL} from a source at ({@code srcL},
     * {@code srcAtm}) into a vessel at ({@code lowL}, {@code lowAtm}), as both
     * pressures change along the way.
     */
    public static double transferRealJ(double surfaceL, double srcL, double srcAtm, double lowL, double lowAtm) {
        if (surfaceL <= 0) {
            return 0;
        }
        int steps = 16; // numeric integration over the transfer
        double dl = surfaceL / steps;
        double total = 0;
        for (int i = 0; i < steps; i++) {
            // Midpoint rule: each slice uses the pressures halfway through its litres.
            double moved = (i + 0.5) * dl;
            double from = srcAtm - moved / Math.max(1e-9, srcL);
            double to = lowAtm + moved / Math.max(1e-9, lowL);
            // The source pressure is floored so boostRealJ's zero check doesn't drop a slice once
            // the source is drawn down.
            total += boostRealJ(dl, Math.max(1e-6, from), to);
        }
        return total;
    }
}
