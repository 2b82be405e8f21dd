package com.melnevex.environment.body;

/**
 * Everything one body makes of its surroundings, as data: the readings behind the verdicts and a
 * {@link Finding} for each condition.
 */
public record Assessment(
    Mode mode,
    boolean breathing,
    double ambientAtm, double ppO2, double feltPpO2,
    double altitudeM, double oxygenAltitudeM, double acclimM, double hypoxiaCeilingM,
    boolean blackout, double narcoticDepthM, double cnsPct,
    double supersaturation, double ceilingDepthM, double safeAltitudeM, double bubbleLoad,
    double coreC,
    boolean immersed, double waterC, double airC, double feltC, double floorC,
    double wetBulbC, double wetBulbLimitC, double skinWctC,
    double frost, double frostbiteHearts,
    double heatAcclim, double hunger,
    Finding hypoxia, Finding mountainSickness, Finding narcosis, Finding oxygenToxicity,
    Finding decompression, Finding hypothermia, Finding frostbite, Finding heatExhaustion,
    Finding heatStroke) {

    /**
     * One stage of a condition and how far into it: the stage counted from zero, and the severity
     * clamped to zero to one. {@link #NONE} when the condition is absent.
     */
    public record Finding(int stage, float severity) {
        /**
         * NONE uses stage -1, so present() and atLeast(0) are false; its severity of -1 lies
         * outside the clamped range of made findings.
         */
        public static final Finding NONE = new Finding(-1, -1f);

        public static Finding of(int stage, double severity) {
            // Severity is clamped into zero to one, so 1.4 is stored as 1 and -0.2 as 0; the stage
            // is kept as given.
            return new Finding(stage, (float) Math.clamp(severity, 0.0, 1.0));
        }

        public boolean present() {
            return stage >= 0;
        }

        /**
         * atLeast(n) checks only the stage; severity plays no part.
         */
        public boolean atLeast(int n) {
            return stage >= n;
        }
    }
}
