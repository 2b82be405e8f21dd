package com.melnevex.core.nerve;

import com.melnevex.core.resist.ResistMath;

/** Pure Nerve arithmetic, free of Minecraft types. */
public final class NerveMath {

    private NerveMath() {
    }

    /** The scale {@link #points} reports on. */
    public static final int POINTS = 100;

    // ── Levels, on the 0–100 points scale ──

    /** Level thresholds on the points scale. */
    public static final int[] CUTS = {15, 35, 60};

    // ── Light: a 0–15 brightness reading, not a fraction ──

    /** At or below this brightness the dark starts draining Nerve. */
    public static final int DARK_LIGHT = 3;
    /** At or above this brightness the light restores Nerve. */
    public static final int LIT_LIGHT = 10;
    /** Minimum brightness for the home restore. */
    public static final int HOME_LIGHT = 8;
    /** How long in the dark before it starts draining. */
    public static final int DARK_GRACE_TICKS = 1200;

    // ── Drains, per minute ──

    public static final float DARK = -1f;
    public static final float ABYSS = -2f;
    public static final float DEEP_DARK = -1f;
    public static final float BACKROOMS = -1.5f;
    public static final float ALONE = -0.5f;
    public static final float HUNTED = -0.5f;

    /** At most this many foes count at once, nearest first. */
    public static final int HUNTED_MAX = 2;
    /** How far to look for foes targeting the player. */
    public static final int HUNTED_RADIUS = 16;

    /** At or below this altitude the abyss drains. */
    public static final double ABYSS_ALTITUDE_M = -1000.0;

    /** How long with no ally near before being alone drains, and how far counts as "near". */
    public static final int ALONE_TICKS = 6000;
    public static final int ALONE_RADIUS = 32;
    /** Past this far from the respawn point counts as away from home. */
    public static final int FAR_FROM_HOME = 512;

    // ── Restores, per minute ──

    public static final float LIGHT = 0.5f;
    public static final float COMPANY = 1f;
    public static final float MUSIC = 2f;
    public static final float CAMPFIRE = 3f;
    public static final float HOME = 3f;
    public static final float SLEEP = 20f;

    /**
     * Applies per collection: company adds one restore per ally, up to this many.
     */
    public static final int COMPANY_MAX = 3;        // no matter how many allies are nearby
    public static final int COMPANY_RADIUS = 16;
    public static final int MUSIC_RADIUS = 16;
    public static final int CAMPFIRE_RADIUS = 3;
    public static final int HOME_RADIUS = 48;
    /** Horizontal movement between two collections at or under this counts as standing still. */
    public static final double STILL_BLOCKS = 0.6;

    // ── One-off changes ──

    /** Nerve restored by a warm meal. */
    public static final float WARM_MEAL = 10f;

    public static final float HURT_IN_DARK = 1f;
    /** Minimum time between two hurt-in-the-dark losses. */
    public static final int HURT_COOLDOWN_TICKS = 100;
    /**
     * OVERWHELMED_TICKS is used elsewhere.
     */
    public static final int OVERWHELMED_TICKS = 160;

    // ── Conditions ──

    public static final int FOOTING_TICKS = 12000;   // ten minutes

    /**
     * RESOLVE_TICKS and RESOLVE_VALUE keep their meaning in the code that reads them; only the
     * constants are defined here.
     */
    public static final int RESOLVE_TICKS = 1200;
    /** Where Nerve comes back to when Overwhelmed ends, if it stood lower. */
    public static final float REFILL = 30f;
    public static final float RESOLVE_VALUE = 50f;

    /** Strain multiplier while the player has found footing. */
    public static final float FOOTING_FACTOR = 0.5f;

    public static final int STEADY_TICKS = 40;
    public static final float STEADY_BONUS = 10f;
    public static final double STEADY_RADIUS = 2.5;

    /** Resolve chance with one ally, plus this much per extra ally, up to the maximum. */
    public static final double RESOLVE_BASE = 0.20;
    public static final double RESOLVE_PER_ALLY = 0.10;
    public static final double RESOLVE_MAX = 0.5;

    public static final int SIGHT_WINDOW_TICKS = 24000;
    public static final int PVP_WINDOW_TICKS = 360;
    public static final int RECENT_MAX = 8;
    public static final int RECENT_TICKS = 12000;


    // ── The pure equations ──

    /** The amount as points on the 0–100 scale, rounded up so any missing amount shows; the small epsilon
     *  absorbs float rounding noise. A non-positive max or a NaN amount reads full. */
    public static int points(float amount, float max) {
        // Written as !(max > 0f) so a NaN max also reads full, not only zero or negative.
        if (!(max > 0f) || Float.isNaN(amount)) return POINTS;
        double fraction = Math.clamp(amount / max, 0D, 1D);
        double numerator = fraction * POINTS - 0.0001;
        // Example: 29.5 of 100 gives 29.5 - 0.0001, which rounds up to 30; exactly 30 stays at 30
        // instead of drifting to 31 from float noise.
        return Math.clamp((long) Math.ceil(numerator), 0, POINTS);
    }

    /** The share of strain that actually lands: halved while the player has found footing. */
    public static float strainFactor(boolean steady) {
        return steady ? 1f - FOOTING_FACTOR : 1f;
    }

    /** The lowest Nerve can be pushed to: just above empty with footing, otherwise empty. */
    public static float floor(boolean steady, float max) {
        // With footing a drain stops at 1, or at max when max is below 1, so footing alone never
        // empties the meter.
        return steady ? Math.min(1f, max) : 0f;
    }

    /** The net rate per minute: restores plus the strained drains; passive drains don't count at home. */
    public static float net(float soothed, float drains, float passiveDrains, boolean home, float standardFactor) {
        // Example: soothed 1, drains -0.5, passive -1 away from home, with footing (factor 0.5)
        // gives 1 + (-1.5 * 0.5) = 0.25 per minute.
        return soothed + (drains + (home ? 0f : passiveDrains)) * standardFactor;
    }

    /** Moves the amount by a per-minute rate over the given seconds, never below the floor (or below the
     *  current amount, if that is already under it) and never above max. */
    public static float step(float amount, float perMinute, float seconds, float floor, float max) {
        float next = amount + perMinute * seconds / 60f;
        // A value already under the floor is never pushed up onto it.
        return Math.clamp(next, Math.min(Math.min(floor, max), amount), max);
    }

    /** A loss of Nerve, softened by Mind. */
    public static float resisted(float loss, double mind) {
        // Negative losses count as zero before Mind scales them, so this never returns a gain.
        return (float) ResistMath.scale(mind, Math.max(0f, loss));
    }

    /** Halves the base for each repeat. */
    public static float sight(float base, int taken) {
        // Example: a base of 8 taken twice gives 8 / 4 = 2; negative counts are treated as zero.
        return Math.max(0f, base) / (float) Math.pow(2f, Math.max(0, taken));
    }

    /** The share of a hit's Nerve loss by how many recent hits came before it: full, then half, then none. */
    public static float pvpFactor(int recentHits) {
        return recentHits <= 0 ? 1f : recentHits == 1 ? 0.5f : 0f;
    }

    /** The chance to hold firm with the given number of allies; never certain — see {@link #RESOLVE_MAX}. */
    public static double resolveChance(int allies) {
        if (allies <= 0) return 0;
        // Example: 1 ally gives 0.20, 3 allies give 0.40, and 4 or more stop at 0.5.
        return Math.min(RESOLVE_MAX, RESOLVE_BASE + RESOLVE_PER_ALLY * (allies - 1));
    }

    /** What {@link #second} computed: the new value, the displayed rate, and whether this step emptied the
     *  meter. */
    public record Second(float value, float rate, boolean breaking) {}

    /** One step of the meter: while disabled it sits full, while overwhelmed it holds still, otherwise it
     *  moves by the net rate. */
    public static Second second(float amount, float max, float soothed, float drains, float passiveDrains,
                                boolean home, boolean steady, boolean overwhelmed, boolean enabled, float seconds) {
        // Disabled pins the value at max with zero rate, so enabling it again starts from full.
        if (!enabled) return new Second(max, 0f, false);
        float standardFactor = strainFactor(steady);
        float rate = net(soothed, drains, passiveDrains, home, standardFactor);
        // The rate is still returned while overwhelmed, so the displayed rate stays live while the
        // value holds.
        if (overwhelmed) return new Second(amount, rate, false);
        float next = step(amount, rate, seconds, floor(steady, max), max);
        // Breaking counts only on the step that crosses to zero; a meter already at zero never
        // reports breaking again.
        return new Second(next, rate, amount > 0 && next <= 0);
    }

    /** After Overwhelmed: back to {@link #REFILL}, never below what was there. */
    public static float recovered(float amount, float max) {
        // Example: max 100 and amount 12 gives 30; amount 45 stays 45; max 20 gives 20.
        return Math.max(amount, Math.min(max, REFILL));
    }

    /** What {@link #change} computed: the new value, the change actually applied, and whether it emptied the
     *  meter. */
    public record Change(float value, float applied, boolean breaking) {}

    /** One instant change of the meter; losses that count as strain take the strain factor. Nothing changes
     *  while overwhelmed. */
    public static Change change(float amount, float max, float delta, boolean hostile, boolean steady, boolean overwhelmed) {
        if (overwhelmed) return new Change(amount, 0f, false);
        float floor = floor(steady, max);
        // Only hostile losses are softened by footing; gains and non-hostile losses apply in full.
        float strained = (delta < 0f && hostile) ? delta * strainFactor(steady) : delta;
        // Same clamp rule as step: a loss may go below the floor only from an amount already under
        // it, and a gain is capped at max.
        float next = Math.clamp(amount + strained, Math.min(floor, amount), max);
        boolean breaking = !overwhelmed && amount > 0 && next <= 0;
        return new Change(next, next - amount, breaking);
    }

}
