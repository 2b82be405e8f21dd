/*
 * Tests a board design as a black box by evaluating BoardCircuit repeatedly with the test input at
 * 0 mV and then at full supply. settle feeds each tick's capacitor voltages back as history until
 * the output, current and capacitors stop moving. reading turns the final result into a logic
 * level and power, and describe names the behaviour from the pair. Incomplete designs and
 * out-of-range or pathless results yield an invalid Report instead.
 */
package com.melnevex.tech.electronics;

/** Black-box modelling of an unmodified device from its external pins. */
public final class BoardAnalysis {
    public static final int SUPPLY_MV = 24000;
    /**
     * LOW is at most 30% of the 24 V supply and HIGH at least 70%, so an output strictly between
     * 7200 and 16800 mV reads INDETERMINATE.
     */
    public static final int LOW_MAX_MV = 7200;
    public static final int HIGH_MIN_MV = 16800;
    /**
     * A run still moving after this many ticks is reported unsettled with its last result.
     */
    public static final int MAX_SETTLE_TICKS = 80;
    private BoardAnalysis() {}

    public enum LogicLevel { LOW, HIGH, INDETERMINATE, INVALID }
    public record Reading(int inputMillivolts, int outputMillivolts, LogicLevel level, int currentMilliamps, long powerMilliwatts, boolean settled, int ticks) {
        private static Reading invalid(int inputMillivolts) { return new Reading(inputMillivolts, 0, LogicLevel.INVALID, 0, 0, false, 0); }
    }
    public record Report(boolean valid, String behavior, String issue, Reading inputOff, Reading inputOn) {
        /**
         * True when either reading ran out of ticks; an invalid report never counts.
         */
        public boolean timingResponse() { return valid && (!inputOff.settled || !inputOn.settled); }
    }

    public static Report analyze(BoardDesign design) {
        if (design == null || !design.hasCompleteCircuit()) {
            Reading off = Reading.invalid(0), on = Reading.invalid(SUPPLY_MV);
            return new Report(false, "Not testable", "Connect every component pin and the POWER, GROUND, and OUTPUT pads.", off, on);
        }
        // Both readings use the same supply and differ only in the test input voltage.
        Reading off = settle(design, 0), on = settle(design, SUPPLY_MV);
        if (off.level == LogicLevel.INVALID || on.level == LogicLevel.INVALID) {
            return new Report(false, "Invalid electrical result", "Check for a short between POWER and GROUND.", off, on);
        }
        return new Report(true, describe(off, on), "", off, on);
    }

    private static Reading settle(BoardDesign design, int inputMillivolts) {
        int[] history = new int[0];
        BoardCircuit.Result previous = null;
        int quietTicks = 0;
        for (int tick = 1; tick <= MAX_SETTLE_TICKS; tick++) {
            BoardCircuit.Result result = BoardCircuit.evaluate(design, SUPPLY_MV, inputMillivolts, history);
            // A tick is quiet when, since the previous tick, the output moved at most 5 mV, the
            // current at most 1 mA and each capacitor at most 5 mV; the first tick can never be
            // quiet.
            boolean quiet = previous != null
                    && Math.abs(result.outputMillivolts() - previous.outputMillivolts()) <= 5
                    && Math.abs(result.state().requestedMilliamps() - previous.state().requestedMilliamps()) <= 1
                    && historiesClose(history, result.capacitorMillivolts());
            quietTicks = quiet ? quietTicks + 1 : 0;
            history = result.capacitorMillivolts();
            previous = result;
            // Two quiet ticks in a row are required, so the earliest settle is tick 3: tick 1 has
            // no previous, and ticks 2 and 3 are quiet.
            if (quietTicks >= 2) return reading(inputMillivolts, result, true, tick);
        }
        return reading(inputMillivolts, previous, false, MAX_SETTLE_TICKS);
    }

    private static boolean historiesClose(int[] before, int[] after) {
        if (before.length != after.length) return false;
        for (int index = 0; index < before.length; index++) if (Math.abs(before[index] - after[index]) > 5) return false;
        return true;
    }

    private static Reading reading(int inputMillivolts, BoardCircuit.Result result, boolean settled, int ticks) {
        // Up to 100 mV of overshoot beyond ground or supply is tolerated and clamped; anything
        // further, or a state without a terminal path, is invalid.
        if (result == null || !result.state().terminalPath()
                || result.outputMillivolts() < -100 || result.outputMillivolts() > SUPPLY_MV + 100) {
            return Reading.invalid(inputMillivolts);
        }
        int output = Math.clamp(result.outputMillivolts(), 0, SUPPLY_MV);
        // For example 7200 mV is LOW, 12000 mV is INDETERMINATE and 16800 mV is HIGH.
        LogicLevel level = output <= LOW_MAX_MV ? LogicLevel.LOW
                : output >= HIGH_MIN_MV ? LogicLevel.HIGH : LogicLevel.INDETERMINATE;
        // Power is supply times current, so 5 mA gives 24000 × 5 / 1000 = 120 mW; a negative
        // current counts as zero here but is still reported as drawn.
        long power = (long) SUPPLY_MV * Math.max(0, result.state().requestedMilliamps()) / 1000L;
        return new Reading(inputMillivolts, output, level, result.state().requestedMilliamps(), power, settled, ticks);
    }

    private static String describe(Reading off, Reading on) {
        // The unsettled case is checked first, so it wins over any level pattern.
        if (!off.settled || !on.settled) return "Timing/storage response \u2014 output did not settle within the test window.";
        if (off.level == LogicLevel.HIGH && on.level == LogicLevel.LOW) return "Inverter (NOT) \u2014 output reverses TEST INPUT.";
        if (off.level == LogicLevel.LOW && on.level == LogicLevel.HIGH) return "Follower/buffer \u2014 output follows TEST INPUT.";
        if (off.level == on.level && off.level == LogicLevel.HIGH) return "Constant HIGH \u2014 TEST INPUT does not change output.";
        if (off.level == on.level && off.level == LogicLevel.LOW) return "Constant LOW \u2014 TEST INPUT does not change output.";
        return "Analog/divider response \u2014 at least one output is between clean LOW and HIGH.";
    }
}
