package com.melnevex.tech.pressure;

import java.util.List;

/**
 * The treatment the chamber runs: a sequence of steps, each ramping from one
 * pressure to another over its seconds, breathing oxygen or air.
 *
 * {@link #TABLE_6} follows the shape of Table 6: deep at 2.8 atm with oxygen
 * and air breaks, up to 1.9 atm, then out to the surface. The forgiving
 * program ({@link #QUICK}) keeps the shape - deep, shallow, out - in a short run.
 */
public final class ChamberProgram {
    private ChamberProgram() {}

    /** One step: linear from->to over `seconds`, breathing oxygen or air. */
    public record Step(double fromAtm, double toAtm, double seconds, boolean oxygen) {}

    /** 60 ft. */
    public static final double DEEP_ATM = 2.8;
    /** 30 ft. */
    public static final double SHALLOW_ATM = 1.9;

    /** Table 6's shape - oxygen and air at 60 ft, then at 30 ft, then out. */
    public static final List<Step> TABLE_6 = List.of(
            hold(DEEP_ATM, 60, true),
            hold(DEEP_ATM, 15, false),
            hold(DEEP_ATM, 60, true),
            hold(DEEP_ATM, 15, false),
            hold(DEEP_ATM, 60, true),
            hold(DEEP_ATM, 15, false),
            new Step(DEEP_ATM, SHALLOW_ATM, 90, true), //up, on O2
            hold(SHALLOW_ATM, 45, false),
            hold(SHALLOW_ATM, 180, true),
            hold(SHALLOW_ATM, 45, false),
            hold(SHALLOW_ATM, 180, true),
            new Step(SHALLOW_ATM, 1.0, 90, true)); //out, on O2

    /** The same shape in 90 seconds, for forgiving worlds. */
    public static final List<Step> QUICK = List.of(
            hold(DEEP_ATM, 30, true),
            new Step(DEEP_ATM, SHALLOW_ATM, 10, true),
            hold(SHALLOW_ATM, 40, true),
            new Step(SHALLOW_ATM, 1.0, 10, true));

    private static Step hold(double atm, double seconds, boolean oxygen) {
        return new Step(atm, atm, seconds, oxygen);
    }

    /** The treatment for the world's rule. */
    public static List<Step> treatment(boolean realistic) {
        return realistic ? TABLE_6 : QUICK;
    }

    /** The program's total runtime, in seconds. */
    public static double seconds(List<Step> steps) {
        double s = 0;
        for(Step step : steps) s += step.seconds();
        return s;
    }

    /** A point in the program: pressure, gas, step index and seconds left in the step. */
    public record At(double atm, boolean oxygen, int step, double stepLeftS) {}

    /** Where the program stands {@code elapsedS} seconds in. */
    public static At at(List<Step> steps, double elapsedS) {
        double t = Math.max(0, elapsedS);
        for(int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            if(t < s.seconds()) {
                // A zero-length step jumps straight to its end pressure, avoiding division by
                // zero.
                double f = s.seconds() <= 0 ? 1 : t / s.seconds();
                // Linear ramp; e.g. the 90 s step 2.8 to 1.9 at 45 s in gives 2.35 atm.
                return new At(s.fromAtm() + (s.toAtm() - s.fromAtm()) * f, s.oxygen(), i, s.seconds() - t);
            }
            t -= s.seconds();
        }
        // Step -1 marks the end; callers add 1, so it shows as 0.
        return new At(1.0, false, -1, 0); //the program's over; back on the air outside
    }

    /** Oxygen one diver draws breathing at {@code atm} for {@code seconds}. */
    public static double oxygenLitres(double seconds, double atm) {
        // Draw scales with ambient pressure but never below 1 atm; e.g. 0.05 s at 2.8 atm is 0.028
        // L per diver.
        return 0.20 /*L/s per diver*/ * seconds * Math.max(1, atm);
    }
}
