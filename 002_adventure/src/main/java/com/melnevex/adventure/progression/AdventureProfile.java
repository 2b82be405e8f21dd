package com.melnevex.adventure.progression;

import java.util.Arrays;
import java.util.Optional;

/**
 * A player's Adventure RPG account: total lifetime XP that levels with the
 * {@link AdventureLevels XP curve}, plus the ranks {@linkplain #spend spent} on
 * each stat.
 *
 * <p>"Unspent points" is <em>derived</em> — {@code points(level) - spent} — so
 * levelling grants points automatically and a {@linkplain #respec respec} just
 * zeroes the ranks.
 */
public final class AdventureProfile {

    /** A brand-new character: level 0, nothing spent. */
    public static final AdventureProfile NEW = new AdventureProfile(0, new int[AdventureStat.VALUES.length]);

    private final long xp;
    private final int[] ranks;

    public AdventureProfile(long xp, int[] ranks) {
        // Every profile is clamped, so xp is always in 0..maxXp and each rank is in 0..maxRank.
        this.xp = Math.clamp(xp, 0, AdventureLevels.maxXp());
        this.ranks = new int[AdventureStat.VALUES.length];
        // A shorter input array leaves trailing stats at 0; extra entries are ignored.
        for (int i = 0; i < AdventureStat.VALUES.length && i < ranks.length; i++) {
            this.ranks[i] = Math.clamp(ranks[i], 0, AdventureStat.VALUES[i].maxRank());
        }
    }

    public long xp() {
        return xp;
    }

    public int level() {
        return AdventureLevels.levelFor(xp);
    }

    public int rank(AdventureStat stat) {
        return ranks[stat.ordinal()];
    }

    /** A copy of the per-stat ranks, indexed by {@link AdventureStat#ordinal()}. */
    public int[] ranks() {
        // Returns a copy so callers cannot change the stored ranks.
        return ranks.clone();
    }

    public int spent() {
        return Arrays.stream(ranks).sum();
    }

    /** Total stat points earned by the current level. */
    public int earned() {
        return AdventureLevels.pointsForLevel(level());
    }

    /** Points available to spend right now. Defensively 0, never negative. */
    public int unspent() {
        return Math.max(0, earned() - spent());
    }

    /** Whether the player has reached the level cap. */
    public boolean maxed() {
        return level() >= AdventureLevels.MAX_LEVEL;
    }

    public AdventureProfile withXp(long newXp) {
        return new AdventureProfile(newXp, ranks);
    }

    /** Adds converted XP, clamped to the level cap. */
    public AdventureProfile plusXp(long gained) {
        // Negative gains are treated as 0; addExact throws rather than wrapping on long overflow.
        return withXp(Math.addExact(xp, Math.max(0, gained)));
    }

    /** Returns every point to the pool (ranks reset; XP — and so the level — kept). */
    public AdventureProfile respec() {
        return new AdventureProfile(xp, new int[AdventureStat.VALUES.length]);
    }

    /**
     * Spends the deltas the menu staged: component-wise non-negative, each stat
     * within its max rank, summing to more than zero and at most
     * {@link #unspent()}. Empty if the request is illegal.
     */
    public Optional<AdventureProfile> spend(int[] deltas) {
        if (deltas.length != AdventureStat.VALUES.length) return Optional.empty();
        int total = 0;
        int[] next = ranks.clone();
        for (int i = 0; i < deltas.length; i++) {
            // Rejecting negatives keeps a request from refunding one stat to pay for another.
            if (deltas[i] < 0) return Optional.empty();
            next[i] += deltas[i];
            if (next[i] > AdventureStat.VALUES[i].maxRank()) return Optional.empty();
            total += deltas[i];
        }
        // Compared against the points unspent before this request.
        if (total == 0 || total > unspent()) return Optional.empty();
        return Optional.of(new AdventureProfile(xp, next));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdventureProfile p && p.xp == xp && Arrays.equals(p.ranks, ranks);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(xp) * 31 + Arrays.hashCode(ranks);
    }

    @Override
    public String toString() {
        return "AdventureProfile[xp=" + xp + ", ranks=" + Arrays.toString(ranks) + "]";
    }
}
