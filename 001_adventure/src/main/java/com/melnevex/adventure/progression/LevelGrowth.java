package com.melnevex.adventure.progression;

/**
 * Passive growth from level: every few levels a stat gains a rank you never
 * spent a point on. Growth stops at level 100.
 */
public final class LevelGrowth {
    /** The ranks a stat has picked up passively at this level. */
    public static int ranks(AdventureStat stat, int level) {
        int every = stat.growEvery();
        if (every <= 0) {
            return 0;
        }

        // Levels above 100 count as 100 and negative levels count as 0. With VITALITY, growEvery
        // 10 at level 57 gives 5 ranks, and level 250 gives 10.
        return Math.clamp(level, 0, 100) / every;
    }

    /** The passive bonus, in the stat's own units. */
    public static double bonus(AdventureStat stat, int level) {
        return stat.bonusOf(ranks(stat, level));
    }

    /** The next level that grants a rank, or 0 if there is none. */
    public static int nextLevel(AdventureStat stat, int level) {
        int every = stat.growEvery();
        if (every <= 0) {
            return 0;
        }

        // Gives the next multiple strictly above the level. With every 10, level 57 gives 60 and
        // level 60 gives 70. A result past 100 returns 0.
        int next = (Math.max(0, level) / every + 1) * every;
        return next <= 100 ? next : 0;
    }

    /** Spent plus grown ranks. */
    public static int totalRanks(AdventureProfile profile, AdventureStat stat) {
        // This total can exceed maxRank, so it belongs with bonusOf, not bonus.
        return profile.rank(stat) + ranks(stat, profile.level());
    }

    private LevelGrowth() {
    }
}
