package com.melnevex.adventure.progression;

import java.util.Locale;

/**
 * The player advancement system's nine stats, in their on-wire order.
 *
 * <p>Most stats layer bonuses onto an EXISTING vanilla attribute, so every
 * effect inherits the vanilla or other-mod tuning and stays compatible with
 * whatever else binds those attributes. The exceptions are Focus's tuft cap
 * ({@link com.melnevex.adventure.rpg.AdventureAttributes#MAX_TUFT}) and
 * Precision's crit chance
 * ({@link com.melnevex.adventure.rpg.AdventureAttributes#CRIT_CHANCE}), which
 * are mod-owned.
 *
 * <p><b>Order matters.</b> The ordinal indexes {@link AdventureProfile}'s rank
 * array and its on-wire form. Append new stats; never reorder or remove.
 */
public enum AdventureStat {
    /**
     * Columns: id, bonus per rank, max rank, shown as a percent, ARGB menu color. Example:
     * Vitality at 40 ranks gives +80 max health.
     */
    VITALITY  ("vitality",   2.0,    40, false, 0xFFEC3A52),
    DEFENSE   ("defense",    0.5,    20, false, 0xFF9FC0DE),
    TOUGHNESS ("toughness",  0.5,    20, false, 0xFF63E6E2),
    MIGHT     ("might",      0.03,   20, true,  0xFFFF8B3D),
    AGILITY   ("agility",    0.015,  20, true,  0xFF4FD8A2),
    INDUSTRY  ("industry",   0.04,   25, true,  0xFFF4C96B),
    FOCUS     ("focus",      10.0,   20, false, 0xFFAA8CFF),
    PRECISION ("precision",  0.015,  20, true,  0xFFF2F2A0),
    FORTUNE   ("fortune",    0.25,   20, false, 0xFF6FD06F);

    /**
     * Cached once; values() would clone the array on every call.
     */
    public static final AdventureStat[] VALUES = values();
    public static final int COUNT = VALUES.length;

    private final String id;
    private final double perRank;
    private final int maxRank;
    private final boolean percent;
    private final int color;

    AdventureStat(String id, double perRank, int maxRank, boolean percent, int color) {
        this.id = id;
        this.perRank = perRank;
        this.maxRank = maxRank;
        this.percent = percent;
        this.color = color;
    }

    /** Stable path id — keys the modifier id and the save file. */
    public String id() {
        return id;
    }

    public int maxRank() {
        return maxRank;
    }

    /** Raw bonus per rank, in the target attribute's own units. */
    public double perRank() {
        return perRank;
    }

    /** Whether a bonus reads as a percentage. */
    public boolean percent() {
        return percent;
    }

    /** Stat color (ARGB) for the menu. */
    public int color() {
        return color;
    }

    /** The total raw bonus at {@code ranks}, clamped to this stat's cap. */
    public double bonus(int ranks) {
        return perRank * Math.clamp(ranks, 0, maxRank);
    }

    /**
     * The HUD / tooltip form of a bonus: percent stats show "3%" / "1.5%", flat
     * stats plain numbers ("40"). Rounds away float dust; keeps one decimal when
     * the bonus is really fractional.
     */
    public String format(int ranks) {
        double value = percent ? bonus(ranks) * 100.0 : bonus(ranks);
        // Treats a value within 1e-6 of a whole number as whole. Example: Might at 1 rank gives
        // 0.03 × 100, shown as "3%".
        String number = Math.abs(value - Math.rint(value)) < 1.0e-6
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
        return percent ? number + "%" : number;
    }

    /** The language key holding this stat's display name. */
    public String langKey() {
        return "stat.melnevex_adventure." + id;
    }

    /** Reverse lookup for codecs/loaders; {@code null} for an unknown (e.g. newer) id. */
    public static AdventureStat byId(String id) {
        for (var stat : VALUES) {
            // Linear scan is enough for nine stats. Returns null, not an exception, so loaders can
            // skip ids they do not know.
            if (stat.id.equals(id)) return stat;
        }
        return null;
    }
}
