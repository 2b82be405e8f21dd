package com.melnevex.magic.school.eldritch;

/// The school's numbers, in one place, and the formulas built on them — see [#stoneRate].
public final class EldritchRules {

    /// The highest insight rank.
    public static final int MAX_INSIGHT = 30;

    /// How much each insight rank raises a price, in percent.
    public static final int INSIGHT_STEP_PERCENT = 10;

    //
    // Base nerve prices, before insight.
    //

    /// Glimpse.
    public static final float GLIMPSE_NERVE = 5f;

    /// Unfold.
    public static final float UNFOLD_NERVE = 10f;

    /// Commune.
    public static final float COMMUNE_NERVE = 20f;

    /// Base length of a glimpse readout.
    public static final int GLIMPSE_TICKS = 200;

    public static final double GLIMPSE_LOOK = 8;

    public static final double GLIMPSE_REACH = 20;

    public static final float SIGHT_NERVE = 3f;

    //
    // Unfold.
    //

    /// Unfold's reach, as its messages and quote state it.
    public static final int UNFOLD_MOST = 3;

    //
    // Commune.
    //

    /// Commune works at or below this light level...
    public static final int COMMUNE_DARK = 4;

    /// ...or with a listening stone within this many blocks.
    public static final int COMMUNE_STONE_REACH = 8;

    /// How long the watched mark from Commune lasts.
    public static final int WATCHED_TICKS = 1200; // a minute

    public static final int WATCHED_DARK_TICKS = 600;

    public static final int WATCHED_CHECK_TICKS = 20 * 30;
    public static final double WATCHED_CHANCE_PER_INSIGHT = 0.02; // 2% a check, each rank held
    public static final double WATCHED_CHANCE_MOST = 0.5;        // cap on the chance

    public static final int WATCHED_REACH = 12;

    //
    // Listening stones.
    //

    // Stones yield nothing above this light level.
    public static final int STONE_DARK = 4;

    // Base shard rate; doubled deep, tripled in an ancient city.
    public static final double SHARDS_A_MINUTE = 0.5;

    public static final int STONE_LISTEN = 6;

    //
    // Figments.
    //

    /// Most figments one player may have at once.
    public static final int FIGMENTS_EACH = 2;

    /// Most figments across all players.
    public static final int FIGMENTS_MOST = 64;

    /// Pause between attempts to form a figment.
    public static final int FIGMENT_EVERY_TICKS = 400;

    /// How far from the player a figment forms.
    public static final int FIGMENT_NEAR = 8;
    public static final int FIGMENT_FAR = 14;

    public static final double FIGMENT_SPEED = 0.05;

    /// The distance at which a figment reaches the player.
    public static final double FIGMENT_REACH = 1.4;
    public static final int FIGMENT_LIFE_TICKS = 2400; // then it is dropped

    /// Nerve lost when a figment reaches the player.
    public static final float FIGMENT_NERVE = 4f;

    /// A figment standing in at least this light is dispelled into dust.
    public static final int FIGMENT_LIGHT = 8;

    /// A player in at least this light dispels figments within the reach below.
    public static final int HELD_LIGHT = 12;
    public static final double HELD_LIGHT_REACH = 5;

    private EldritchRules() {}

    /// Price multiplier for an insight rank, clamped to the valid ranks.
    public static double insightFactor(int insight) {
        // Each rank adds 10%: rank 5 gives 1.5, and any rank above 30 counts as 30 for a top
        // factor of 4.0.
        return 1.0 + Math.clamp(insight, 0, MAX_INSIGHT) * INSIGHT_STEP_PERCENT / 100.0;
    }

    /**
     * Glimpse at rank 5 costs 5 × 1.5 = 7.5 nerve.
     */
    public static float price(float base, int insight) {
        return (float) (base * insightFactor(insight));
    }

    /// Shards a minute a listening stone yields at this light level and place.
    public static double stoneRate(int light, boolean deep, boolean ancientCity) {
        if (light > STONE_DARK) {
            return 0;
        }
        // An ancient city counts as three times even when also deep: 1.5 shards a minute, deep
        // alone 1.0.
        return SHARDS_A_MINUTE * (ancientCity ? 3 : deep ? 2 : 1);
    }

    /// Chance of becoming watched per check, growing with insight up to a cap.
    public static double watchedChance(int insight) {
        // At 2% a rank the cap of 0.5 is reached at rank 25; negative ranks give zero.
        return Math.min(WATCHED_CHANCE_MOST, Math.max(0, insight) * WATCHED_CHANCE_PER_INSIGHT);
    }

    /// The watched stage for an insight rank.
    public static int watchedStage(int insight) {
        // Ranks 0 to 9 give stage 1, 10 to 19 stage 2, 20 and up stage 3.
        return insight >= 20 ? 3 : insight >= 10 ? 2 : 1;
    }

    /// The glimpse lasts what the spell does, scaled from the base, never less than a second.
    public static int glimpseTicks(double duration) {
        // Durations under 1 count as 1, so the floor is 200 ticks; a duration of 2.5 gives 500.
        return (int) Math.max(20, Math.round(GLIMPSE_TICKS * Math.max(1, duration)));
    }
}
