package com.melnevex.tech.sim;

/**
 * A standing move of items matching {@code filter} between two buffers, at
 * {@code perSecond}.
 */
public record Route(int id, long from, long to, String filter, int perSecond) {

    public Route {
        filter = filter == null ? "" : filter;
    }

    int perCycle() {
        // Converts the per-second rate to a 10-tick cycle at 20 ticks per second, with at least
        // one item per cycle.
        return Math.max(1, perSecond * 10 / 20);
    }
}
