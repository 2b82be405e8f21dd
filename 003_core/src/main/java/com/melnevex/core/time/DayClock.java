package com.melnevex.core.time;

import java.util.Locale;

/**
 * Reading the game's day clock as people do: tick 0 of a day is 06:00, 1000 ticks make an hour,
 * and a day is 24000 ticks. Pure arithmetic.
 */
public final class DayClock {

    /** Ticks in a day. */
    public static final int DAY = 24_000;
    /** Ticks in an hour. */
    public static final int HOUR = 1_000;
    /** The time of day night falls (18:00); from here until the next day's tick 0 is before dawn. */
    public static final int DUSK = 12_000;

    private DayClock() {}

    /** The time of day, 0 to 23999. */
    public static int timeOfDay(long dayTime) {
        // floorMod keeps negative day times in range. Example: -1 gives 23999, not -1.
        return (int) Math.floorMod(dayTime, (long) DAY);
    }

    /** The day number, counting from day 1. */
    public static long day(long dayTime) {
        // floorDiv rounds down, so day time -1 falls on day 0, not day 1.
        return Math.floorDiv(dayTime, (long) DAY) + 1;
    }

    /** The clock time as {@code HH:MM}. */
    public static String hhmm(long dayTime) {
        int t = timeOfDay(dayTime);
        // Example: t 6000 gives 360 + 360 = 720 minutes, 12:00. t 18000 gives 1080 + 360 = 1440,
        // which wraps to 00:00. t * 60 stays below 1,440,000, so it fits an int.
        int minutes = (t * 60 / HOUR + 6 * 60) % (24 * 60);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** A length of time in seconds as {@code M:SS}. */
    public static String mmss(long seconds) {
        // Negative lengths show as 0:00.
        seconds = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Whether night has fallen and the next dawn has not come yet. */
    public static boolean beforeDawn(long dayTime) {
        return timeOfDay(dayTime) >= DUSK;
    }

    /** Ticks until the next dawn (tick 0 of a day); 0 at dawn itself. */
    public static long ticksToDawn(long dayTime) {
        // The % DAY turns 24000 at dawn itself into 0.
        return (DAY - timeOfDay(dayTime)) % DAY;
    }
}
