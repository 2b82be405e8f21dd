/*
 * Converts physical work into tufts, the magic energy unit, where one tuft equals 10,000 joules.
 * The material masses and physical constants feed the wrappers, which hand the actual formulas to
 * core Physics and return joules. Passing those joules to tuft turns them into a cost.
 */
package com.melnevex.magic.cast;

import com.melnevex.core.environment.Physics;

/**
 * The Tuft as physical joules. Physics lives in {@link Physics} (core); this keeps the tuft scale
 * itself, the material constants, and thin wrappers that turn physical work into joules.
 */
public final class TuftStandard {

    /**
     * 1,000 × 10 gives 10,000 J, so tuft(25,000) returns 2.5.
     */
    public static final double JOULES_PER_TUFT = 1_000.0 * 10.0;

    /**
     * Material masses are the kilograms of one cubic-metre block, because tuftPerBlockMetre treats
     * a block as displacing exactly 1 m³.
     */
    public static final double G = 9.81;
    public static final double KELVIN = 273.15;
    public static final double WATER_KG = 1000.0;
    public static final double SEA_WATER_KG = 1027.0;
    public static final double STONE_KG = 2650.0;
    public static final double DEEPSLATE_KG = 2800.0;
    public static final double SOIL_KG = 1600.0;
    public static final double SAND_KG = 1600.0;
    public static final double GRAVEL_KG = 1800.0;
    public static final double ICE_KG = 917.0;
    public static final double SNOW_KG = 300.0;
    public static final double WOOD_KG = 600.0;
    public static final double ORE_KG = 3200.0;
    public static final double LATENT_FUSION_J_PER_KG = 334000.0;
    public static final double BODY_C = 37.0;
    public static final double BODY_J_PER_KG_K = 3500.0;
    public static final double BODY_KG_PER_BOX_M3 = 110.0;
    /**
     * 287.05 is the specific gas constant of dry air in J/(kg·K), and 101,325 Pa is one standard
     * atmosphere.
     */
    public static final double AIR_R = 287.05;
    public static final double STANDARD_AIR_KG = 1.225;
    public static final double PASCALS_PER_ATM = 101325.0;

    public static double tuft(double joules) {
        // Negative work is clamped to zero, so a cost is never negative.
        return Math.max(0, joules) / JOULES_PER_TUFT;
    }

    public static double liftJ(double kg, double metres) {
        return Physics.liftWorkJ(kg, metres);
    }

    public static double buoyantKg(double kg, double displacedM3, boolean seaWater) {
        return Physics.buoyantMassKg(kg, displacedM3, seaWater);
    }

    public static double tuftPerBlockMetre(double materialKg, boolean inWater) {
        // Under water, the block's mass is reduced by fresh-water buoyancy for a full 1 m³
        // (seaWater is false). The lift is then priced over one metre.
        double effective = inWater ? buoyantKg(materialKg, 1.0, false) : materialKg;
        return tuft(liftJ(effective, 1.0));
    }

    public static double kineticJ(double kg, double mps) {
        return Physics.kineticEnergyJ(kg, mps);
    }

    public static double coolJ(double heatJ, double hotC, double coldC) {
        return Physics.carnotWorkJ(heatJ, hotC, coldC);
    }

    public static double warmJ(double sinkJ, double objectC, double sourceC) {
        // The temperatures are passed to Physics in the order source, then object, which is the
        // reverse of this method's parameters.
        return Physics.carnotDeliveredWorkJ(sinkJ, sourceC, objectC);
    }

    public static double compressJ(double pressureAtm, double volumeM3, double surfaceAtm) {
        return Physics.compressionWorkJ(pressureAtm, volumeM3, surfaceAtm);
    }

    public static double airDensity(double pressureAtm, double temperatureC) {
        return Physics.airDensity(pressureAtm, temperatureC);
    }

    public static double airFactor(double pressureAtm, double temperatureC) {
        return Physics.airDensityFactor(pressureAtm, temperatureC);
    }

    /** Heat to change a body's temperature by the given degrees. */
    public static double bodyHeatJ(double kg, double celsius) {
        // The body's specific heat is fixed at 3,500 J/(kg·K), so the result scales linearly with
        // both mass and degrees.
        return Physics.sensibleHeatJ(kg, BODY_J_PER_KG_K, celsius);
    }

    public static double fusionJ(double kg) {
        return Physics.fusionJ(kg);
    }

    public static double boilingC(double atm) {
        return Physics.boilingPointC(atm);
    }

    private TuftStandard() {}
}
