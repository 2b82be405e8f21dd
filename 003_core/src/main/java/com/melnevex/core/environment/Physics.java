package com.melnevex.core.environment;

/**
 * Shared physics as <b>pure functions</b>: no {@code Level}, no registry, no {@link PlanetFacts},
 * just numbers in, numbers out.
 *
 * <p>The air thins as {@code p(h) = p₀·e^(−h/H)} with H = 2.1&nbsp;km.
 */
public final class Physics {
    private Physics() {}

    // ── Anchors ──────────────────────────────────────────────────────────────
    /** The world's sea-level block height, the datum columns and climate readings are taken against. */
    public static final int SEA_LEVEL_Y = 63;
    /** One standard atmosphere (kPa). */
    public static final double ATM_KPA = 101.325;
    /** Sea-level standard pressure (kPa). */
    public static final double SEA_LEVEL_PRESSURE_KPA = 101.325;
    /** Barometric scale height of the air (m): p(h) = p₀·e^(−h/H). */
    public static final double AIR_SCALE_HEIGHT_M = 2100;
    /** Lapse rate: the sea-level temperature falls 26 °C per kilometre of altitude. */
    public static final double LAPSE_C_PER_KM = 26;
    /** Rock geothermal gradient, °C per kilometre of depth. */
    public static final double ROCK_GRADIENT_C_PER_KM = 100;
    /** Metres of water per extra atmosphere of pressure, for sea and fresh water. */
    public static final double SEA_WATER_M_PER_ATM = 10.06;
    public static final double FRESH_WATER_M_PER_ATM = 10.33;
    /** Oxygen mole fraction of air. */
    public static final double O2_FRACTION = 0.2095;
    /** Sea water's freezing point. */
    public static final double SEA_WATER_FREEZING_C = -1.9;
    /** Lava's temperature. */
    public static final double LAVA_C = 1100;

    /** Depths (m) bounding the sea's sunlit and twilight zones. */
    public static final double SUNLIT_DEPTH_M = 200;
    public static final double TWILIGHT_DEPTH_M = 1000;

    // ── Physical properties (SI) ─────────────────────────────────────────────
    public static final double G = 9.81;
    public static final double KELVIN = 273.15;
    public static final double PASCALS_PER_ATM = 101_325;
    /** Specific gas constant of dry air, J/(kg·K). */
    public static final double AIR_R = 287.05;
    /** Density of dry air at the sea-level standard (kg/m³). */
    public static final double STANDARD_AIR_KG_M3 = 1.225;
    /** Bulk densities (kg/m³). */
    public static final double WATER_KG_M3 = 1000, SEA_WATER_KG_M3 = 1027, ICE_KG_M3 = 917, SNOW_KG_M3 = 300;
    public static final double STONE_KG_M3 = 2650, DEEPSLATE_KG_M3 = 2800, SOIL_KG_M3 = 1600;
    public static final double SAND_KG_M3 = 1600, GRAVEL_KG_M3 = 1800, ORE_KG_M3 = 3200, WOOD_KG_M3 = 600;
    /** Water's latent heats (J/kg): fusion, and vaporisation at the normal boiling point
     *  (see {@link #latentVaporisationJPerKg} for the temperature-dependent value). */
    public static final double LATENT_FUSION_J_PER_KG = 334_000;
    public static final double LATENT_VAPORISATION_J_PER_KG = 2_257_000;
    /** Water's specific heat, J/(kg·K). */
    public static final double WATER_J_PER_KG_K = 4186;
    /** Water's critical temperature (K). */
    private static final double WATER_CRITICAL_K = 647.096;
    /** Sea-surface temperatures at the equator and at the pole (°C). */
    private static final double SEA_EQUATOR_C = 28.0;
    private static final double SEA_POLE_C = -2.0;
    // ── The ocean's own column ───────────────────────────────────────────────
    // A uniform mixed layer at the surface, then a thermocline decaying exponentially
    // toward the deep-water temperature.
    private static final double MIXED_LAYER_M = 60;
    private static final double THERMOCLINE_M = 250;

    // ── The atmosphere column ────────────────────────────────────────────────
    public static double airPressureAtm(double altitudeM) {
        // Pressure is relative to sea level, so 1.0 at altitude 0; at one scale height, 2100 m, it
        // reads e⁻¹ ≈ 0.368, and negative altitudes read above 1.
        return Math.exp(-altitudeM / AIR_SCALE_HEIGHT_M);
    }

    public static double airPressureKpa(double altitudeM) {
        return airPressureAtm(altitudeM) * SEA_LEVEL_PRESSURE_KPA;
    }

    /** Altitude (m) at which the column's pressure reads {@code pressureAtm} — the inverse of
     *  {@link #airPressureAtm}. */
    public static double altitudeForPressureM(double pressureAtm) {
        // The pressure must be positive: 1.0 gives 0 m, a pressure above 1 gives a negative
        // altitude, 0 gives infinity and a negative pressure gives NaN.
        return -AIR_SCALE_HEIGHT_M * Math.log(pressureAtm);
    }

    /**
     * Air temperature at {@code altitudeM}: the sea-level temperature {@code seaLevelC} minus the
     * lapse of 26 °C per kilometre of altitude.
     */
    public static double airTemperatureC(double seaLevelC, double altitudeM) {
        // Linear with no floor: at 1000 m a 15 °C sea level reads −11 °C, and negative altitudes
        // warm the air.
        return seaLevelC - LAPSE_C_PER_KM * altitudeM / 1000.0;
    }

    // ── The rock column ──────────────────────────────────────────────────────
    /** Rock temperature at {@code depthM} below a surface at {@code surfaceC}, rising by
     *  {@code gradientCPerKm} per kilometre; negative depths read the surface. */
    public static double rockTemperatureC(double surfaceC, double depthM, double gradientCPerKm) {
        // Example: a 10 °C surface at 500 m depth with the 100 °C/km rock gradient reads 60 °C.
        return surfaceC + gradientCPerKm * Math.max(0, depthM) / 1000.0;
    }

    // ── The water column ─────────────────────────────────────────────────────
    /** Absolute pressure under a water column of {@code depthM}, starting from {@code surfaceAtm}. */
    public static double waterPressureAtm(double surfaceAtm, double depthM, boolean salt) {
        // Each 10.06 m of sea water or 10.33 m of fresh water adds one atmosphere; a negative
        // depth reads the surface pressure alone.
        return surfaceAtm + Math.max(0, depthM) / (salt ? SEA_WATER_M_PER_ATM : FRESH_WATER_M_PER_ATM);
    }

    /** Sea-water pressure at {@code depthBelowSeaM} under one atmosphere of air. */
    public static double seaPressureAtm(double depthBelowSeaM) {
        return waterPressureAtm(1.0, depthBelowSeaM, true);
    }

    /** Sea-surface temperature at fraction {@code t} ∈ [0,1] of the way from the equator to the
     *  pole: ≈ 28 °C at the equator, falling with cos² of the latitude, never below sea water's
     *  freezing point. */
    public static double seaSurfaceTemperatureC(double t) {
        // The fraction is clamped first, so values outside [0,1] read the equator or the pole.
        double lat = Math.clamp(t, 0, 1) * Math.PI / 2;
        // Halfway, at 45°, cos² is 0.5, so the result is −2 + 30·0.5 = 13 °C; at the pole the −2
        // °C curve is lifted to the −1.9 °C floor.
        return Math.max(SEA_WATER_FREEZING_C, SEA_POLE_C + (SEA_EQUATOR_C - SEA_POLE_C) * Math.cos(lat) * Math.cos(lat));
    }

    /**
     * Sea temperature at {@code depthBelowSeaM} where the sea surface is {@code surfaceC}:
     * uniform down the mixed layer, then an exponential decay through the thermocline to the
     * deep-water temperature.
     */
    public static double seaTemperatureC(double surfaceC, double depthBelowSeaM) {
        double deep = deepWaterC(surfaceC);
        // Depths at or above the mixed-layer bottom, including negative depths, read the surface
        // temperature unchanged.
        if (depthBelowSeaM <= MIXED_LAYER_M) return surfaceC;
        // After one thermocline length, 310 m down, the gap to the deep water has shrunk to about
        // 37%.
        return deep + (surfaceC - deep) * Math.exp(-(depthBelowSeaM - MIXED_LAYER_M) / THERMOCLINE_M);
    }

    /** The deep-water temperature for a given surface temperature, clamped to [−1.5, 3.5] °C. */
    public static double deepWaterC(double surfaceC) {
        // A 20 °C surface gives 2.5 °C; surfaces from −20 °C to 30 °C fall inside the clamp
        // unchanged.
        return Math.clamp(0.5 + 0.1 * surfaceC, -1.5, 3.5);
    }

    // ── Breathing gas ────────────────────────────────────────────────────────
    /** Oxygen partial pressure (atm) of air breathed at a total {@code breathedAtm}. */
    public static double ppO2Atm(double breathedAtm) {
        return breathedAtm * O2_FRACTION;
    }

    /** Partial pressure (atm) of a gas making up mole {@code fraction} of a mixture breathed at
     *  {@code breathedAtm} (Dalton's law). */
    public static double ppO2Atm(double breathedAtm, double fraction) {
        return breathedAtm * fraction;
    }

    // ── Phase boundaries ─────────────────────────────────────────────────────
    /** Boiling point (°C) of water at {@code pressureAtm}, from the saturation-temperature
     *  equation; the pressure is clamped to 0.00604–217.7 atm. */
    public static double boilingPointC(double pressureAtm) {
        // The clamp keeps the pressure between the ends of the saturation curve; the pressure is
        // converted from atm to MPa, the unit the coefficients expect.
        double p = Math.clamp(pressureAtm, 0.00604, 217.7) * SEA_LEVEL_PRESSURE_KPA / 1000.0;
        // beta is the fourth root of the pressure in MPa; E, F and G are the quadratic
        // coefficients of the curve's backward equation.
        double beta = Math.sqrt(Math.sqrt(p)), E = beta * beta + N[3] * beta + N[6];
        double F = N[1] * beta * beta + N[4] * beta + N[7];
        double G = N[2] * beta * beta + N[5] * beta + N[8];
        double D = 2 * G / (-F - Math.sqrt(F * F - 4 * E * G));
        // The result is in kelvin; at 1 atm it comes out near 373.1 K, or about 100 °C.
        double k = (N[10] + D - Math.sqrt((N[10] + D) * (N[10] + D) - 4 * (N[9] + N[10] * D))) / 2.0;
        return k - KELVIN;
    }

    // Saturation-curve coefficients n1..n10; index 0 is unused.
    private static final double[] N = {
            0, 1167.0521452767, -724213.16703206, -17.073846940092,
            12020.82470247, -3232555.0322333, 14.91510861353,
            -4823.2657361591, 405113.40542057, -0.23855557567849, 650.17534844798
    };

    // ── Mechanical work and energy ────────────────────────────────────────────
    /** Potential energy of {@code massKg} at {@code heightM}: W = m·g·h (J). */
    public static double potentialEnergyJ(double massKg, double heightM) {
        // A negative mass counts as zero; a negative height still gives negative energy, which is
        // why liftWorkJ checks the height first.
        return Math.max(0, massKg) * G * heightM;
    }

    /** Work lifting {@code massKg} through {@code heightM}: W = m·g·h (J) — zero when it isn't
     *  climbing. */
    public static double liftWorkJ(double massKg, double heightM) {
        return heightM <= 0 ? 0 : potentialEnergyJ(massKg, heightM);
    }

    /**
     * The apparent mass (kg) of a submerged body: its mass less the mass of the water it
     * displaces, ρ_fluid·V, never below zero.
     */
    public static double buoyantMassKg(double bodyMassKg, double displacedVolumeM3, boolean salt) {
        // Example: 80 kg displacing 0.07 m³ of sea water leaves 80 − 71.89 = 8.11 kg; a body that
        // floats reads 0, never a negative mass.
        return Math.max(0, bodyMassKg - displacedVolumeM3 * (salt ? SEA_WATER_KG_M3 : WATER_KG_M3));
    }

    /** Kinetic energy: ½mv². */
    public static double kineticEnergyJ(double massKg, double speedMs) {
        return 0.5 * Math.max(0, massKg) * speedMs * speedMs;
    }

    /**
     * Ideal (Carnot) work to move {@code heatJ} from {@code fromC} up to the warmer {@code toC}:
     * W = Q·(T_to/T_from − 1). Zero unless {@code toC} is warmer.
     */
    public static double carnotWorkJ(double heatJ, double fromC, double toC) {
        if (toC <= fromC) return 0;
        // Temperatures are taken in kelvin; moving heat from 0 °C to 27 °C costs about 0.099 J per
        // joule of heat.
        return Math.max(0, heatJ) * ((toC + KELVIN) / (fromC + KELVIN) - 1.0);
    }

    /**
     * Ideal (Carnot) work for {@code heatJ} between {@code fromC} and the warmer {@code toC}:
     * W = Q·(1 − T_from/T_to). Zero unless {@code toC} is warmer.
     */
    public static double carnotDeliveredWorkJ(double heatJ, double fromC, double toC) {
        if (fromC >= toC) return 0;
        // This is the Carnot efficiency times the heat: between 27 °C and 127 °C, 1 −
        // 300.15/400.15 ≈ 0.25.
        return Math.max(0, heatJ) * (1.0 - (fromC + KELVIN) / (toC + KELVIN));
    }

    /** Work compressing {@code volumeM3} of gas from {@code fromAtm} to {@code pressureAtm}:
     *  W = p·V·ln(p/p₀) (J) — zero when it is not compressed or {@code fromAtm} is not positive. */
    public static double compressionWorkJ(double pressureAtm, double volumeM3, double fromAtm) {
        // The positive fromAtm check must come first so that the logarithm below never sees a zero
        // or negative ratio.
        if (pressureAtm <= fromAtm || fromAtm <= 0) return 0;
        // Isothermal work, with the final pressure in pascals times the volume; squeezing 1 m³
        // from 1 to 2 atm gives 202650·ln 2 ≈ 140 kJ.
        return pressureAtm * PASCALS_PER_ATM * Math.max(0, volumeM3) * Math.log(pressureAtm / fromAtm);
    }

    // ── Gases and media ──────────────────────────────────────────────────────
    /** Ideal-gas density of dry air (kg/m³) at a given air pressure and temperature (°C). */
    public static double airDensity(double airPressureAtm, double airTemperatureC) {
        // The absolute temperature is held at 1 K or more, so the density never divides by zero or
        // turns negative.
        double t = Math.max(1, airTemperatureC + KELVIN);
        // At 1 atm and 15 °C this gives about 1.225 kg/m³, so airDensityFactor reads about 1.0
        // there.
        return (airPressureAtm * PASCALS_PER_ATM) / (AIR_R * t);
    }

    /** Air density as a multiple of the sea-level standard. */
    public static double airDensityFactor(double airPressureAtm, double airTemperatureC) {
        return airDensity(airPressureAtm, airTemperatureC) / STANDARD_AIR_KG_M3;
    }

    // ── Heat ─────────────────────────────────────────────────────────────────
    /** Sensible heat (J): mass × specific heat × |ΔT|. */
    public static double sensibleHeatJ(double massKg, double cJPerKgK, double deltaC) {
        return Math.max(0, massKg) * Math.max(0, cJPerKgK) * Math.abs(deltaC);
    }

    /** Latent heat of fusion (J) of {@code massKg} of water. */
    public static double fusionJ(double massKg) {
        return Math.max(0, massKg) * LATENT_FUSION_J_PER_KG;
    }

    /** Water's latent heat of vaporisation (J/kg) at {@code tempC}: 2257 kJ/kg at the normal
     *  boiling point, falling to zero at the 647 K critical point (Watson correlation). */
    public static double latentVaporisationJPerKg(double tempC) {
        // The temperature is capped at the critical point so the power never sees a negative base
        // and never returns NaN.
        double t = Math.min(tempC + KELVIN, WATER_CRITICAL_K);
        // At 100 °C the ratio (647.096 − 373.15)/273.946 is 1, giving 2257 kJ/kg; at and above
        // 647.096 K the result is 0.
        return 2.257e6 * Math.pow((WATER_CRITICAL_K - t) / 273.946, 0.38);
    }

    /** Latent heat of vaporisation (J) of {@code massKg} of water at {@code tempC}. */
    public static double vaporisationJ(double massKg, double tempC) {
        return Math.max(0, massKg) * latentVaporisationJPerKg(tempC);
    }

    // ── Unit conversion ──────────────────────────────────────────────────────
    public static double atmToKpa(double atm) {
        return atm * SEA_LEVEL_PRESSURE_KPA;
    }

    public static double kpaToAtm(double kpa) {
        return kpa / SEA_LEVEL_PRESSURE_KPA;
    }
}
