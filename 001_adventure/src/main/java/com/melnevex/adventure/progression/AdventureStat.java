/*
 * Catalog of sixteen stats, each carrying its per-rank bonus, rank cap, whether it displays as a
 * percent, a display color, its group and how many levels pass between free ranks. Ranks bought
 * with points become values through bonus, which clamps to the cap. Totals that include ranks
 * grown by LevelGrowth use bonusOf, which does not clamp, and both feed the display formatting.
 * Declaration order fixes VALUES and COUNT, and the spend packet must carry exactly COUNT deltas.
 */
package com.melnevex.adventure.progression;

import java.util.Arrays;
import java.util.Locale;

/**
 * The stat catalog. A stat is a numeric bonus bought with level points up to its
 * rank cap; resistances ride as ordinary stats in their own group.
 */
public enum AdventureStat {
    /**
     * Arguments are id, perRank, maxRank, percent, color, group and growEvery. Vitality grows
     * every 10 levels, so at level 100 LevelGrowth adds 10 ranks × 2.0 = 20 on top of spent
     * points.
     */
    VITALITY("vitality", 2.0D, 40, false, 0xFFEC3A52, AdventureStat.Group.STAT, 10),
    DEFENSE("defense", 0.5D, 20, false, 0xFF9FC0DE, AdventureStat.Group.STAT, 0),
    TOUGHNESS("toughness", 0.5D, 20, false, 0xFF63E6E2, AdventureStat.Group.STAT, 0),
    MIGHT("might", 0.03D, 20, true, 0xFFFF8B3D, AdventureStat.Group.STAT, 0),
    AGILITY("agility", 0.015D, 20, true, 0xFF4FD8A2, AdventureStat.Group.STAT, 0),
    INDUSTRY("industry", 0.04D, 25, true, 0xFFF4C96B, AdventureStat.Group.STAT, 0),
    /**
     * Focus grows every 20 levels: level 100 gives 5 ranks × 10.0 = 50.
     */
    FOCUS("focus", 10.0D, 20, false, 0xFFAA8CFF, AdventureStat.Group.STAT, 20),
    PRECISION("precision", 0.015D, 20, true, 0xFFF2F2A0, AdventureStat.Group.STAT, 0),
    FORTUNE("fortune", 0.25D, 20, false, 0xFF6FD06F, AdventureStat.Group.STAT, 0),

    // Resistances.
    MIND_RESISTANCE("mind", 2.0D, 20, false, 0xFF7F9CFF, AdventureStat.Group.RESISTANCE, 10),
    DISEASE_RESISTANCE("disease", 2.0D, 20, false, 0xFFC8B460, AdventureStat.Group.RESISTANCE, 10),
    TOXIN_RESISTANCE("toxin", 2.0D, 20, false, 0xFF9BE05A, AdventureStat.Group.RESISTANCE, 10),
    HEX_RESISTANCE("hex", 2.0D, 20, false, 0xFFD65DB1, AdventureStat.Group.RESISTANCE, 10),
    THERMAL_RESISTANCE("thermal", 2.0D, 20, false, 0xFFFF9E7A, AdventureStat.Group.RESISTANCE, 10),
    SHOCK_RESISTANCE("shock", 2.0D, 20, false, 0xFF66CCFF, AdventureStat.Group.RESISTANCE, 10),
    /**
     * A cap of 0 and a growEvery of 0 make radiation neither buyable nor grown, and bonus clamps
     * any rank it is given to 0.
     */
    RADIATION_RESISTANCE("radiation", 2.0D, 0, false, 0xFFE8F03C, AdventureStat.Group.RESISTANCE, 0);

    // Constant tables cached once; stats() and resistances() hand out copies.
    public static final AdventureStat[] VALUES = AdventureStat.values();
    public static final int COUNT = AdventureStat.VALUES.length;

    /**
     * This must follow VALUES, because enum static fields initialise in textual order after the
     * constants; placed earlier, it would stream a null array.
     */
    private static final AdventureStat[] STATS = Arrays.stream(AdventureStat.VALUES).filter(stat -> stat.group == AdventureStat.Group.STAT).toArray(AdventureStat[]::new);
    private static final AdventureStat[] RESISTANCES = Arrays.stream(AdventureStat.VALUES).filter(stat -> stat.group == AdventureStat.Group.RESISTANCE).toArray(AdventureStat[]::new);

    public enum Group {
        STAT,
        RESISTANCE
    }

    private final String id;
    private final double perRank;
    private final int maxRank;
    private final boolean percent;
    private final int color;
    private final AdventureStat.Group group;
    private final int growEvery;

    AdventureStat(String id, double perRank, int maxRank, boolean percent, int color, AdventureStat.Group group, int growEvery) {
        this.id = id;
        this.perRank = perRank;
        this.maxRank = maxRank;
        this.percent = percent;
        this.color = color;
        this.group = group;
        this.growEvery = growEvery;
    }

    public String id() {
        // Only resistances get the suffix, so byId finds "mind_resistance" but not "mind".
        return this.group == AdventureStat.Group.RESISTANCE ? this.id + "_resistance" : this.id;
    }

    /** The bare id, without the resistance suffix. */
    public String resistId() {
        return this.id;
    }

    public int maxRank() {
        return this.maxRank;
    }

    public double perRank() {
        return this.perRank;
    }

    public boolean percent() {
        return this.percent;
    }

    public int color() {
        return this.color;
    }

    public AdventureStat.Group group() {
        return this.group;
    }

    public boolean resistance() {
        return this.group == AdventureStat.Group.RESISTANCE;
    }

    /** Levels per automatic rank from level growth. 0 = points only. */
    public int growEvery() {
        return this.growEvery;
    }

    /** Whether points can be spent on this stat. */
    public boolean buyable() {
        return this.maxRank > 0;
    }

    /** Bonus from spent points alone, clamped to the rank cap. */
    public double bonus(int rank) {
        // The rank is clamped to the range from 0 to maxRank. Might at rank 25 yields 0.03 × 20 =
        // 0.6, and a negative rank yields 0.
        return this.perRank * Math.clamp(rank, 0, this.maxRank);
    }

    /** Unclamped bonus from a summed rank. */
    public double bonusOf(int rank) {
        // Only the floor at 0 applies here, because spent plus grown ranks may exceed maxRank:
        // vitality with 40 spent and 10 grown gives 2.0 × 50 = 100.
        return this.perRank * Math.max(0, rank);
    }

    public String format(int rank) {
        return this.formatValue(this.bonus(rank));
    }

    public String formatTotal(int rank) {
        return this.formatValue(this.bonusOf(rank));
    }

    private String formatValue(double bonus) {
        double value = this.percent ? bonus * 100.0D : bonus;
        // A value within 1e-6 of a whole number prints with no decimals, which absorbs floating
        // error. Might at rank 5 is about 15 and shows "15%", while agility at rank 3 is 4.5 and
        // shows "4.5%".
        String text = Math.abs(value - Math.rint(value)) < 1.0E-6D
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);

        return this.percent ? text + "%" : text;
    }

    /** The translation key for this stat. */
    public String langKey() {
        // Resistance keys use the melnevex_core namespace and the bare id, while other stats use
        // melnevex_adventure.
        return this.group == AdventureStat.Group.RESISTANCE
                ? "resist.melnevex_core." + this.id
                : "stat.melnevex_adventure." + this.id;
    }

    public static AdventureStat[] stats() {
        return AdventureStat.STATS.clone();
    }

    public static AdventureStat[] resistances() {
        return AdventureStat.RESISTANCES.clone();
    }

    /**
     * Linear scan over the suffixed ids; it returns null for an unknown id or an unsuffixed
     * resistance id, so callers must check for null.
     */
    public static AdventureStat byId(String id) {
        for (AdventureStat stat : AdventureStat.VALUES) {
            if (stat.id().equals(id)) {
                return stat;
            }
        }

        return null;
    }
}
