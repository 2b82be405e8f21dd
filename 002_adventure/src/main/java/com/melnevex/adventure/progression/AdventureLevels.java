package com.melnevex.adventure.progression;

/**
 * The adventure XP curve: reaching level N costs {@code 20 + 10N + N²} points,
 * up to level {@value #MAX_LEVEL}. Also converts spent vanilla levels into
 * adventure XP ("channeling").
 *
 * <p>Progress is banked in the RPG account's own {@code xp} counter.
 */
public final class AdventureLevels {

    public static final int MAX_LEVEL = 100;

    private AdventureLevels() {
    }

    /** Cost of going from {@code level}-1 to {@code level}. */
    public static long costOfLevel(int level) {
        // Levels below 1 cost nothing. Example: level 1 costs 20 + 10 + 1 = 31, level 2 costs 20 +
        // 20 + 4 = 44.
        if (level < 1) return 0;
        long n = level;
        return 20 + 10 * n + n * n;
    }

    /** Summed cost of levels 1..{@code level}, clamped to {@link #MAX_LEVEL}. */
    public static long totalForLevel(int level) {
        long n = Math.clamp(level, 0, MAX_LEVEL);
        // Closed form of summing 20 + 10k + k² over k = 1..n: 20n, plus 10·n(n+1)/2, plus
        // n(n+1)(2n+1)/6. Example: n = 2 gives 40 + 30 + 5 = 75 = 31 + 44.
        return 20 * n + 5 * n * (n + 1) + (n * (n + 1) * (2 * n + 1)) / 6;
    }

    /** The total XP a fully max-levelled player banks. */
    public static long maxXp() {
        return totalForLevel(MAX_LEVEL);
    }

    /** Integer level for an XP total. */
    public static int levelFor(long xp) {
        int lo = 0, hi = MAX_LEVEL;
        while (lo < hi) { // binary search the monotone totalForLevel
            // Rounds mid up so lo = mid always makes progress and the loop cannot stall at hi = lo
            // + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (totalForLevel(mid) <= xp) lo = mid;
            else hi = mid - 1;
        }
        // Negative xp yields 0; xp at or past maxXp yields MAX_LEVEL.
        return lo;
    }

    /** Progress into the current level, in points. */
    public static long intoLevel(long xp) {
        return xp - totalForLevel(levelFor(xp));
    }

    /** Points needed for the next level (0 at the cap). */
    public static long spanOfLevel(long xp) {
        int level = levelFor(xp);
        return level >= MAX_LEVEL ? 0 : costOfLevel(level + 1);
    }

    /** Progress fraction within the current level, 0..1 (1 at the cap). */
    public static float progress(long xp) {
        long span = spanOfLevel(xp);
        return span == 0 ? 1F : Math.clamp((float) intoLevel(xp) / span, 0F, 1F);
    }

    /**
     * Stat points earned by reaching level N: one per level plus a bonus point
     * every fifth level.
     */
    public static int pointsForLevel(int level) {
        int n = Math.clamp(level, 0, MAX_LEVEL);
        // Example: level 10 earns 10 + 2 = 12 points.
        return n + n / 5;
    }

    // --- Channeling: vanilla-level -> RPG-XP converters ---------------------

    /** Vanilla's XP needed to advance from {@code level} to the next level. */
    public static int vanillaCost(int level) {
        // Mirrors vanilla's three-band cost. Example: level 14 to 15 costs 7 + 28 = 35.
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    /** RPG XP produced by spending {@code levels} vanilla levels down from {@code vanillaLevel}. */
    public static long channelValue(int vanillaLevel, int levels) {
        long total = 0;
        int n = Math.min(Math.max(0, levels), Math.max(0, vanillaLevel));
        // Counts down from the level just below the current one, because spending a level gives
        // back the cost of reaching it.
        for (int i = 0; i < n; i++) total += vanillaCost(vanillaLevel - 1 - i);
        return total;
    }

    /**
     * How many levels actually fit: never more than the player has, and no more
     * once the RPG account has reached the level cap.
     */
    public static int channelable(int vanillaLevel, int wanted, long currentXp) {
        int n = Math.min(Math.max(0, wanted), Math.max(0, vanillaLevel));
        long cap = maxXp();
        int used = 0;
        long xp = currentXp;
        // Stops as soon as the cap is reached, but the last level counted may still overshoot it;
        // plusXp clamps the surplus away.
        while (used < n && xp < cap) {
            xp += vanillaCost(vanillaLevel - 1 - used);
            used++;
        }
        return used;
    }
}
