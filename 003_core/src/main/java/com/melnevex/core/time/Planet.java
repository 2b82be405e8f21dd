package com.melnevex.core.time;

/**
 * A planet's clock: a world {@code width} blocks around, whose local time runs a whole day across
 * that width, with noon of the shared clock on the meridian at {@code referenceX}.
 *
 * @param width      blocks around the planet, east to west
 * @param depth      blocks from pole to pole
 * @param referenceX the meridian where local time equals the level's clock
 * @param localTime  whether time of day differs with x at all
 */
public record Planet(int width, int depth, int referenceX, boolean localTime) {

    public Planet {
        // Width must be positive because offsetTicks divides by it. referenceX may be any value.
        if (width < 1 || depth < 1) {
            throw new IllegalArgumentException("a planet is at least one block across: " + width + " x " + depth);
        }
    }

    /** A planet of {@code blocksX} by {@code blocksZ} with its clock anchored at {@code arrivalX}. */
    public static Planet of(int blocksX, int blocksZ, int arrivalX) {
        return new Planet(blocksX, blocksZ, arrivalX, true);
    }

    /** How many blocks east make an hour later. */
    public double blocksPerHour() {
        // Example: width 24000 gives 1000 blocks per hour.
        return width / 24.0;
    }

    /** How many ticks local time at {@code x} runs ahead of the clock; east is later. */
    public double offsetTicks(double x) {
        if (!localTime) return 0.0;
        double turns = (x - referenceX) / width;
        // Wrapped into one day, so the far side of a wrapping world reads the same.
        turns -= Math.floor(turns);
        // Example: width 1000 and referenceX 0. x 250 runs 6000 ticks ahead; x -250 gives turns
        // -0.25, wrapped to 0.75, so 18000 ahead.
        return turns * DayClock.DAY;
    }
}
