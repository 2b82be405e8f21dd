package com.melnevex.adventure.rpg;

import java.util.Locale;

/**
 * Skill catalogue: ordered list, XP curve, perk scaling.
 *
 * XP curve: costOfLevel(n) = 40*n + 4*n^2.
 */
public enum Skill {
    COMBAT(0xFFEC3A52), ARCHERY(0xFF4FD8A2), MINING(0xFF9FC0DE),
    FORAGING(0xFFB3874A), FARMING(0xFFE5D46A), ARCANA(0xFFAA8CFF);

    public static final Skill[] VALUES = values();
    public static final int COUNT = VALUES.length;
    public static final int MAX_LEVEL = 50;
    public static final int[] MILESTONES = {10, 25, 50};

    private final int color;

    Skill(int color) {
        this.color = color;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return color;
    }

    public String langKey() {
        return "skill.melnevex_adventure." + id();
    }

    /** XP cost to advance from level (n-1) to level n (n >= 1). */
    public static long costOfLevel(int n) {
        if (n < 1) return 0;
        // Example: level 1 costs 40 + 4 = 44 and level 2 costs 80 + 16 = 96.
        return 40L * n + 4L * n * n;
    }

    /** Total cumulative XP to reach level L (sum of costOfLevel over 1..L). */
    public static long totalForLevel(int level) {
        long l = Math.clamp(level, 0, MAX_LEVEL);
        // Closed form of the sum of 40n + 4n^2 over 1..l. For l = 2 it gives 20*2*3 + 4*2*3*5/6 =
        // 120 + 20 = 140, which matches 44 + 96. Clamping keeps levels past MAX_LEVEL at the cap.
        return 20L * l * (l + 1) + (4L * l * (l + 1) * (2L * l + 1)) / 6L;
    }

    /** Level reached with {@code xp} total XP (capped at MAX_LEVEL). Binary search. */
    public static int levelFor(long xp) {
        int lo = 0, hi = MAX_LEVEL;
        while (lo < hi) {
            // Rounding mid up keeps lo = mid from looping forever when hi = lo + 1. The result is
            // the highest level whose total is at most xp, and it is 0 for negative xp.
            int mid = (lo + hi + 1) >>> 1;
            if (totalForLevel(mid) <= xp) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    /** progress within current level, 0..1. */
    public static float progress(long xp) {
        int level = levelFor(xp);
        if (level >= MAX_LEVEL) return 1f;
        long start = totalForLevel(level);
        long cost = costOfLevel(level + 1);
        // The clamp keeps the value in range, since xp - start is never negative once the level is
        // known.
        return Math.clamp((float) (xp - start) / (float) cost, 0f, 1f);
    }

    /**
     * Level-derived perk multiplier for this skill.
     *   Arcana: 0.6% per level (0..0.30 at 50)
     *   Others: 1.0% per level (0..0.50 at 50)
     */
    public double perk(int level) {
        int l = Math.clamp(level, 0, MAX_LEVEL);
        return this == ARCANA ? 0.006 * l : 0.01 * l;
    }

    /** Milestone count reached at this level. */
    public static int milestones(int level) {
        int n = 0;
        // Each milestone counts once its threshold is met, giving 0 to 3.
        for (int m : MILESTONES) if (level >= m) n++;
        return n;
    }

    public static Skill byId(String id) {
        for (Skill s : VALUES) if (s.id().equals(id)) return s;
        return null;
    }
}
