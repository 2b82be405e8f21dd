package com.melnevex.environment.weather.model;

/**
 * Local time across the world.
 */
@FunctionalInterface
public interface LocalHours {

    /**
     * Local hour of day at a column and world clock.
     */
    double hour(double x, long clock);

    /**
     * The same hour everywhere and always.
     */
    static LocalHours fixed(double hour) {
        // Ignores both column and clock.
        return (x, clock) -> hour;
    }
}
