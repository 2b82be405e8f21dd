package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;

import java.util.Locale;

/**
 * Whether this run is a planet benchmark: the tall-world probe ({@code -Dmelnevex.tall.probe}) or
 * a capture limited to the tall or far terrain probes ({@code -Dmelnevex.capture.only}). Such runs
 * measure terrain, so the game tests stay out of their way.
 */
public final class PlanetBench {

    /**
     * Read once when the class loads, so later changes to the properties have no effect.
     */
    private static final boolean ENABLED = Bench.TALL_PROBE || onlyTerrainProbes();

    private PlanetBench() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    private static boolean onlyTerrainProbes() {
        String only = Bench.property("melnevex.capture.only").toLowerCase(Locale.ROOT);
        // Case-insensitive substring match: any value containing "tall" or "far" counts, such as
        // "FarGrid".
        return only.contains("tall") || only.contains("far");
    }
}
