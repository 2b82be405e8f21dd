package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.environment.body.Physiology;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A dive mix (fractions of {@code 1.0}, balance nitrogen) plus its breathing limits: ppO2 1.4 working /
 * 1.6 stop, an equivalent narcotic depth limit, gas density 5.2 g/L, and HPNS at 150 m for mixes with
 * more than half helium.
 */
public record GasMix(double oxygen, double helium) {
    public static final GasMix AIR       = new GasMix(0.2095, 0.0);
    public static final GasMix EAN32     = new GasMix(0.32, 0.0);
    public static final GasMix EAN36     = new GasMix(0.36, 0.0);
    public static final GasMix EAN50     = new GasMix(0.50, 0.0);
    public static final GasMix OXYGEN    = new GasMix(1.00, 0.0);
    public static final GasMix TRIMIX_21_35 = new GasMix(0.21, 0.35);
    public static final GasMix TRIMIX_18_45 = new GasMix(0.18, 0.45);
    public static final GasMix TRIMIX_10_70 = new GasMix(0.10, 0.70);
    public static final GasMix HELIOX_10_90 = new GasMix(0.10, 0.90);

    public static final double PPO2_WORKING = 1.4;
    public static final double PPO2_STOP = 1.6;
    /** Equivalent narcotic depth limit: Physiology's first narcosis threshold. */
    public static final double END_LIMIT_M = Physiology.NARCOSIS_END_M[0];
    public static final double DENSITY_LIMIT_G_L = 5.2;
    public static final double HPNS_DEPTH_M = 150.0;

    /** Respiratory minute volume in litres per minute, by activity. */
    public static final double RMV_REST = 15.0;
    public static final double RMV_WALK = 20.0;
    public static final double RMV_HARD = 35.0;
    private static final double SAME = 0.005;

    /**
     * Oxygen is clamped first so that the helium cap below can use its clamped value.
     */
    public GasMix {
        oxygen = Math.clamp(oxygen, 0.0, 1.0);
        // helium is capped so the fractions never sum past 1
        helium = Math.clamp(helium, 0.0, 1.0 - oxygen);
    }

    public static GasMix of(BreathingGas gas) {
        return new GasMix(gas.oxygen(), gas.helium());
    }

    public double nitrogen() {
        return Math.max(0.0, 1.0 - oxygen - helium);
    }

    /**
     * For example, EAN32 at 4 atm gives 0.32 × 4 = 1.28.
     */
    public double ppO2(double ambientAtm) {
        return oxygen * ambientAtm;
    }

    /** Gas density at depth (g/L): molar mass × atm over 22.414, as an ideal gas at 15 °C. */
    public double densityGPerL(double ambientAtm) {
        // Air comes to about 28.9 g/mol; pure helium mixes are far lighter, so they reach the
        // density limit much deeper.
        double molarMass = 32.0 * oxygen + 4.003 * helium + 28.01 * nitrogen();
        // The 273.15 / 288.15 factor scales the 0 °C molar volume to 15 °C. Air at 1 atm comes to
        // about 1.22 g/L.
        return ambientAtm * molarMass / 22.414 * 273.15 / 288.15;
    }

    /** Equivalent narcotic depth in metres, from Physiology. */
    public double endM(double ambientAtm) {
        return Physiology.narcoticDepthM(ambientAtm, helium);
    }

    static double depthAt(double atm, double surfaceAtm, double metresPerAtm) {
        return (atm - surfaceAtm) * metresPerAtm;
    }

    /** Deepest depth where {@code ppO2Max} is not exceeded; 0 for a mix without oxygen. */
    public double modM(double ppO2Max, double surfaceAtm, double metresPerAtm) {
        if (oxygen <= 0.0) return 0.0;
        return depthAt(ppO2Max / oxygen, surfaceAtm, metresPerAtm);
    }

    /** The hypoxic boundary: depth where ppO2 reaches 0.16 atm; infinite for a mix without oxygen. */
    public double minDepthM(double surfaceAtm, double metresPerAtm) {
        // For example, HELIOX_10_90 reaches 1.6 atm, so its floor is about 6 m; air's boundary
        // sits above the surface and is clamped to 0 in window().
        return oxygen <= 0.0 ? Double.POSITIVE_INFINITY : depthAt(Physiology.HYPOXIA_MILD / oxygen, surfaceAtm, metresPerAtm);
    }

    /** Depth where the narcotic depth reaches {@code endM}, counting helium as non-narcotic. */
    public double endDepthM(double endM, double surfaceAtm, double metresPerAtm) {
        // This inverts narcotic depth with helium counted as non-narcotic; the floor of 1e-6
        // avoids dividing by zero when helium is 1.0.
        double ambientAtm = (endM / 10.06 + 1.0) / Math.max(1e-6, 1.0 - helium);
        return depthAt(ambientAtm, surfaceAtm, metresPerAtm);
    }

    /** Density limit depth — the pressure where this gas hits {@code gPerL}. */
    public double densityDepthM(double gPerL, double surfaceAtm, double metresPerAtm) {
        // Density scales linearly with pressure, so the 1 atm density sets the pressure ratio
        // directly.
        return depthAt(gPerL / densityGPerL(1.0), surfaceAtm, metresPerAtm);
    }

    /** Which limit bounds a window on its deep side. */
    public enum Limit {
        OXYGEN, NARCOSIS, DENSITY, HPNS;

        /** The lowercase id used in lang keys. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A usable depth band: shallow floor from the hypoxic boundary, deep ceiling from the binding limit. */
    public record Window(double minM, double maxM, Limit limit) {
        public boolean contains(double depthM) {
            // The 1e-9 slack keeps depths computed right on a boundary inside the window.
            return depthM >= minM - 1e-9 && depthM <= maxM + 1e-9;
        }
    }

    /** The gas's usable band: hypoxic floor up to the binding deep limit among OXYGEN / NARCOSIS / DENSITY / HPNS. */
    public Window window(double surfaceAtm, double metresPerAtm) {
        // The hypoxic floor and every deep limit are computed independently, and the shallowest
        // deep limit wins. A later limit replaces an earlier one only if it is strictly shallower,
        // so ties keep the earlier one.
        double minBand = Math.max(0.0, minDepthM(surfaceAtm, metresPerAtm));
        double maxBand = modM(PPO2_WORKING, surfaceAtm, metresPerAtm);
        Limit binder = Limit.OXYGEN;
        double endDepth = endDepthM(END_LIMIT_M, surfaceAtm, metresPerAtm);
        if (endDepth < maxBand) {
            maxBand = endDepth;
            binder = Limit.NARCOSIS;
        }
        double densityDepth = densityDepthM(DENSITY_LIMIT_G_L, surfaceAtm, metresPerAtm);
        if (densityDepth < maxBand) {
            maxBand = densityDepth;
            binder = Limit.DENSITY;
        }
        // HPNS applies only to mixes with more than half helium.
        if (helium > 0.5 && HPNS_DEPTH_M < maxBand) {
            maxBand = HPNS_DEPTH_M;
            binder = Limit.HPNS;
        }
        // The ceiling is clamped to 0, but it can still lie below minM, which gives an empty
        // window.
        return new Window(minBand, Math.max(0.0, maxBand), binder);
    }

    public Window seaWindow() {
        // These are sea-water constants: 1 atm at the surface and 10.06 m per atm.
        return window(1.0, 10.06);
    }

    public static double rmv(Physiology.Activity activity) {
        return switch (activity) {
            case REST -> RMV_REST;
            case WALK -> RMV_WALK;
            case HARD -> RMV_HARD;
        };
    }

    /** Surface litres breathed at {@code activity} for {@code seconds} at {@code ambientAtm}. */
    public static double litresUsed(Physiology.Activity activity, double ambientAtm, double seconds) {
        // Breathing volume scales with ambient pressure. For example, walking for 60 s at 2 atm
        // uses 20 / 60 × 2 × 60 = 40 surface litres.
        return rmv(activity) / 60.0 * Math.max(0.0, ambientAtm) * Math.max(0.0, seconds);
    }

    /** Display name: helium mixes by their percentages, otherwise air, oxygen, or nitrox by O2 percentage. */
    public Component name() {
        String key = "gas.melnevex_environment.";
        long pctO2 = Math.round(oxygen * 100);
        long pctHe = Math.round(helium * 100);
        // Any helium at or above 0.5% makes the mix heliox or trimix. Heliox means oxygen and
        // helium together make up all but 0.5% of the gas.
        if (helium >= SAME) {
            return oxygen + helium >= 0.995
                ? Component.translatable(key + "heliox", pctO2, pctHe)
                : Component.translatable(key + "trimix", pctO2, pctHe);
        }
        // Within 0.5% of air's oxygen the mix is called air. Above that it is "ean", and below it
        // is "nitrox" with the O2 percentage.
        if (Math.abs(oxygen - GasMix.AIR.oxygen) < SAME) return Component.translatable(key + "air");
        if (oxygen >= 0.995) return Component.translatable(key + "oxygen");
        return oxygen > GasMix.AIR.oxygen
            ? Component.translatable(key + "ean", pctO2)
            : Component.translatable(key + "nitrox", pctO2);
    }

    /** The display name of a limit. */
    public static Component limitName(Limit limit) {
        return Component.translatable("gas.melnevex_environment.limit." + limit.id());
    }
}
