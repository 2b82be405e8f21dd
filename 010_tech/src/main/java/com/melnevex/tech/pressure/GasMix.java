package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.Locale;

/**
 * The mixes the gas machines make and the hulls breathe: oxygen and helium shares, nitrogen the
 * balance, and the depth band a mix may be breathed in, in sea water (1 atm at the surface,
 * 10.06 m per atm). The limits are the diving ones: ppO2 0.16 to 1.4 atm, an equivalent narcotic
 * depth of 30 m, and a gas density of 5.2 g/L.
 */
public final class GasMix {

    /**
     * Sea water: each 10.06 m adds 1 atm on top of the 1 atm at the surface.
     */
    public static final double SURFACE_ATM = 1.0;
    public static final double METRES_PER_ATM = 10.06;
    public static final double PPO2_MIN = 0.16;
    public static final double PPO2_WORKING = 1.4;
    public static final double END_LIMIT_M = 30.0;
    public static final double DENSITY_LIMIT_G_L = 5.2;
    /** Shares closer than this count as the same. */
    private static final double SAME = 0.005;

    private GasMix() {}

    /** A mix: oxygen and helium as shares of 1, nitrogen the balance. */
    public record Gas(double oxygen, double helium) {
        public static final Gas AIR = new Gas(0.2095, 0.0);
        public static final Gas OXYGEN = new Gas(1.0, 0.0);
        public static final Gas NITROGEN = new Gas(0.0, 0.0);
        public static final Gas HELIUM = new Gas(0.0, 1.0);

        public Gas {
            oxygen = Math.clamp(oxygen, 0.0, 1.0);
            // Oxygen is clamped first and wins, so the two shares never sum past 1: Gas(0.8, 0.5)
            // keeps helium 0.2.
            helium = Math.clamp(helium, 0.0, 1.0 - oxygen);
        }

        /** The mix a held gas carries. */
        public static Gas of(BreathingGas gas) {
            return new Gas(gas.oxygen(), gas.helium());
        }

        public double nitrogen() {
            return Math.max(0.0, 1.0 - oxygen - helium);
        }

        public boolean isAir() {
            return helium < SAME && Math.abs(oxygen - AIR.oxygen) < SAME;
        }
    }

    /** A plain name for logs and device readouts: "air", "oxygen", "EAN32", "trimix 18/45"... */
    public static String name(Gas gas) {
        long o = Math.round(gas.oxygen() * 100);
        long h = Math.round(gas.helium() * 100);
        // Checked before the rounded shares, so air's 0.2095 reads "air" and not "EAN21".
        if (gas.isAir()) return "air";
        if (o >= 99) return "oxygen";
        if (h >= 99) return "helium";
        if (o == 0 && h == 0) return "nitrogen";
        if (h == 0) return String.format(Locale.ROOT, "EAN%d", o);
        if (gas.nitrogen() < SAME) return String.format(Locale.ROOT, "heliox %d/%d", o, h);
        return String.format(Locale.ROOT, "trimix %d/%d", o, h);
    }

    private static double depthAt(double atm) {
        return (atm - SURFACE_ATM) * METRES_PER_ATM;
    }

    /** The shallowest depth the mix keeps ppO2 up to 0.16 atm; 0 when it does at the surface. */
    public static double minDepthM(Gas gas) {
        // With no oxygen no depth keeps ppO2 up, and maxDepthM gives 0.
        if (gas.oxygen() <= 0.0) return Double.POSITIVE_INFINITY;
        // 10% oxygen: 0.16 / 0.10 = 1.6 atm, so 6.04 m. Air needs 0.76 atm, below the surface, so
        // 0.
        return Math.max(0.0, depthAt(PPO2_MIN / gas.oxygen()));
    }

    /** The deepest depth the mix may be breathed: the shallowest of its oxygen, narcosis and density limits. */
    public static double maxDepthM(Gas gas) {
        if (gas.oxygen() <= 0.0) return 0.0;
        double oxygen = depthAt(PPO2_WORKING / gas.oxygen());
        // Helium is not narcotic: the narcotic share of the pressure is what counts.
        double narcosis = depthAt((END_LIMIT_M / METRES_PER_ATM + 1.0) / Math.max(1e-6, 1.0 - gas.helium()));
        double molarMass = 32.0 * gas.oxygen() + 4.003 * gas.helium() + 28.01 * gas.nitrogen();
        // g/L at 1 atm, from 22.414 L per mole at 0 °C taken to 15 °C. Air is about 28.85 g/mol,
        // so about 1.22 g/L, giving 32.8 m.
        double densityAtOne = molarMass / 22.414 * 273.15 / 288.15;
        double density = depthAt(DENSITY_LIMIT_G_L / densityAtOne);
        // Air: oxygen 57.2 m, narcosis 30 m, density 32.8 m, so 30 m.
        return Math.max(0.0, Math.min(oxygen, Math.min(narcosis, density)));
    }
}
