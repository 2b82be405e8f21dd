package com.melnevex.magic.school.oneiromancy;

/**
 * The numbers a night is kept to, in one place.
 */
public final class DreamRules {

    /** How long a body must go undisturbed before it has a night to spend asleep. */
    public static final int REST_TICKS = 100;

    /** How long since the last rest before a day counts as lived. */
    public static final int LIVED_DAY_TICKS = 6000;

    /** How long after waking a return to bed still counts. 2 minutes. */
    public static final int LUCID_WINDOW_TICKS = 2400;

    /** The cue's length in ticks. */
    public static final int CUE_TICKS = 300;

    /** The base catch time, scaled by the resist factor in {@link #catchTicks(double)} */
    public static final int CATCH_TICKS = 1200;

    /** The nerve a caught dreamer is left with. */
    public static final float CAUGHT_NERVE = 30F;

    /** The base trickle of a calm night: one thread per minute */
    public static final double THREADS_PER_MINUTE = 1;

    // practice gained per minute worn
    public static final double PRACTICE_PER_MINUTE = 10;

    /** The distance in blocks within which dreams meet */
    public static final double MEET_BLOCKS = 32;

    /** Ticks before the day is dreamt of. */
    public static final int DREAMT_THE_DAY_TICKS = 400;

    /** The highest a nightmare chance can go. */
    public static final double MOST_NIGHTMARE = 0.8;

    /** Ticks without rest after which a nightmare grows likelier. */
    public static final int RESTLESS_TICKS = 48_000; // two days

    /** Ticks without rest after which a nightmare grows likelier still. */
    public static final int SLEEPLESS_TICKS = 72_000; // three days

    /** What kind of night it was. */
    public enum Kind { CALM, LUCID, NIGHTMARE }

    /** Whether enough time has passed since the last rest for a day to count as lived. */
    public static boolean livedADay(int restTicks) { return restTicks >= LIVED_DAY_TICKS; }

    /** A return to bed counts only inside the window after waking, and not twice in a row. */
    public static boolean backToBed(long awakeTicks, boolean lastSwayWasReturningToBed) { return !lastSwayWasReturningToBed && awakeTicks >= 0 && awakeTicks <= LUCID_WINDOW_TICKS; }

    /** The chance of a nightmare, capped at {@link #MOST_NIGHTMARE}; none on the first dream or while warded. */
    public static double nightmareChance(int lightTicksThisWeek, int deathMarksThisWeek, float health01, float nerve01, boolean alreadyDreaming, boolean wardedNow) {
        // Warding or an ongoing dream override every other factor.
        if (alreadyDreaming || wardedNow) return 0;
        // Base 5%. For example 72,000 light ticks, a death mark, low health and low nerve give
        // 0.05+0.35+0.25+0.2+0.2 = 1.05, capped to 0.8.
        double c = 0.05;
        // The sleepless and restless bonuses do not add up; only the larger applies.
        if (lightTicksThisWeek >= SLEEPLESS_TICKS) c += 0.35;
        else if (lightTicksThisWeek >= RESTLESS_TICKS) c += 0.15;
        if (deathMarksThisWeek > 0) c += 0.25;
        if (health01 < 0.3F) c += 0.2;
        if (nerve01 < 0.35F) c += 0.2;
        return Math.min(MOST_NIGHTMARE, c);
    }

    /** What a night is worth in threads, before practice and mitigations */
    public static double threadRate(Kind kind) {
        // Calm earns 1 thread a minute, lucid 2, nightmare 0.5.
        return switch (kind) {
            case CALM -> THREADS_PER_MINUTE;
            case LUCID -> THREADS_PER_MINUTE * 2;
            case NIGHTMARE -> THREADS_PER_MINUTE * 0.5;
        };
    }

    /** The catch time scaled by a resist factor, clamped to between 0.25 and 2 */
    public static int catchTicks(double resistFactor) {
        // A factor of 0.25 gives 4800 ticks, 2 gives 600; values outside the range are held at the
        // ends.
        double f = Math.clamp(resistFactor, 0.25, 2.0);
        return (int)Math.round(CATCH_TICKS / f);
    }

    /** Practice earned from the ticks worn; negative ticks count as none */
    public static double practice(long ticksWornOn) { return Math.max(0, ticksWornOn) / (double)CATCH_TICKS * PRACTICE_PER_MINUTE; }

    /**
     * Holds only constants and rules.
     */
    private DreamRules() {}
}
