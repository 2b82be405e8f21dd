package com.melnevex.tech.electricity.control;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Solves a conservative control-side electrical network. */
public final class ControlSolver {
    public record Demand(long stableKey, int resistanceOhms, int requestedMicroamps) {}

    public record Delivery(long stableKey, ControlSignal signal) {}

    private ControlSolver() {
    }

    /**
     * No active output means no control signal. More than one active output is a hard conflict. Otherwise the
     * single source voltage is lowered until the total current fits the source current, with each demand capped
     * by its own requested current.
     */
    public static List<Delivery> solve(int activeSources, int sourceMv, int maximumUa, Collection<Demand> input) {
        // Sorting by key makes the result order independent of the caller's collection.
        List<Demand> demands = input.stream().sorted(Comparator.comparingLong(Demand::stableKey)).toList();
        if (activeSources > 1) return demands.stream().map(demand -> new Delivery(demand.stableKey, ControlSignal.CONFLICT)).toList();
        if (activeSources != 1 || sourceMv <= 0 || maximumUa <= 0) return off(demands);

        // Demands with no resistance or no request get OFF in the result.
        List<Demand> valid = demands.stream().filter(d -> d.resistanceOhms > 0 && d.requestedMicroamps > 0).toList();
        int low = 0;
        int high = sourceMv;
        // Binary search for the highest voltage whose total current fits; rounding the midpoint up
        // stops the loop sticking when high is low plus 1.
        while (low < high) {
            int mv = low + (high - low + 1) / 2;
            if (currentAt(mv, valid) <= maximumUa) low = mv; else high = mv - 1;
        }
        int deliveredMv = low;
        Map<Long, ControlSignal> byKey = new HashMap<>();
        for (Demand d : valid) {
            // Ohm's law in micro-units: 12000 mV across 1000 ohms gives 12000 uA, then capped by
            // the request.
            int ua = (int) Math.min(d.requestedMicroamps, (long) deliveredMv * 1000L / d.resistanceOhms);
            // Brownout when the voltage was lowered or this input got less than it asked for.
            byKey.put(d.stableKey, new ControlSignal(deliveredMv, ua, (long) deliveredMv * ua / 1000L, deliveredMv < sourceMv || ua < d.requestedMicroamps, false));
        }
        return demands.stream().map(demand -> new Delivery(demand.stableKey, byKey.getOrDefault(demand.stableKey, ControlSignal.OFF))).toList();
    }

    private static long currentAt(int mv, List<Demand> demands) {
        long total = 0;
        // The running total is clamped to the int range so a large network cannot overflow the
        // comparison.
        for (Demand d : demands) total = Math.min(Integer.MAX_VALUE, total + Math.min(d.requestedMicroamps, (long) mv * 1000L / d.resistanceOhms));
        return total;
    }

    private static List<Delivery> off(List<Demand> demands) {
        return demands.stream().map(demand -> new Delivery(demand.stableKey, ControlSignal.OFF)).toList();
    }
}
