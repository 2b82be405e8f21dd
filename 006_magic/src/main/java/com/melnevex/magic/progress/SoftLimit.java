package com.melnevex.magic.progress;

import java.util.Set;

/**
 * Progress rules for a school: ranks derived from points, caps set by marks, and the pace at
 * which gains are kept.
 *
 * <p>Points never decrease; ranks are not stored but read off the cumulative table given by
 * {@link #step(int)} and {@link #threshold(int)}.
 */
public final class SoftLimit {

    /** Highest rank in any school. */
    public static final int MAX_RANK = 9;

    /** Breadth before any arcana are counted. */
    public static final int BREADTH_BASE = 10;

    /** Arcana needed for each extra point of breadth. */
    public static final int ARCANA_PER_BREADTH = 5;

    /** Discount added per rank above the first. */
    public static final double RANK_DISCOUNT = 0.03;

    /** First rank that needs the practised mark, and the first that carries weight. */
    public static final int PRACTISED_RANK = 4;

    /** First rank that needs the attuned mark. */
    public static final int ATTUNED_RANK = 7;

    /**
     * Total points needed to reach {@code rank}; zero up to rank 1. Ranks outside 0..MAX_RANK
     * are clamped.
     */
    public static double threshold(int rank) {
        int r = Math.clamp(rank, 0, MAX_RANK);
        // Cumulative sum of step(r): rank 2 needs 100, rank 3 needs 400, rank 9 needs 12000; the
        // product (r-1)r(r+1) is always a multiple of 3, so the division is exact.
        return r <= 1 ? 0.0 : 50.0 * (r - 1) * r * (r + 1) / 3.0;
    }

    /** Points from the previous rank to {@code rank}, i.e. {@code threshold(r) - threshold(r - 1)}. */
    public static double step(int rank) {
        int r = Math.clamp(rank, 0, MAX_RANK);
        // Rank 2 steps 100 past rank 1, rank 3 another 300; equals threshold(r) - threshold(r-1)
        // for every clamped r.
        return r <= 1 ? 0.0 : 50.0 * r * (r - 1);
    }

    /** Highest rank the marks allow. */
    public static int cap(Set<Mark> marks) {
        // Without MET no rank is allowed at all; each missing mark caps one rank below the rank
        // that needs it, 3 or 6.
        if (!marks.contains(Mark.MET)) return 0;
        if (!marks.contains(Mark.PRACTISED)) return PRACTISED_RANK - 1;
        if (!marks.contains(Mark.ATTUNED)) return ATTUNED_RANK - 1;
        return MAX_RANK;
    }

    /** Largest rank whose threshold {@code points} reach, ignoring any cap. */
    public static int rankByPoints(double points) {
        // Counts down so the first threshold reached is the highest; rank 1 has threshold 0, so
        // any non-negative points give at least 1.
        for (int r = MAX_RANK; r > 1; r--) {
            if (points >= threshold(r)) return r;
        }
        return 1;
    }

    /** Rank for {@code points}, limited by the cap of {@code marks}. */
    public static int rank(double points, Set<Mark> marks) {
        return Math.min(cap(marks), rankByPoints(points));
    }

    /** Points at which progress stops for these marks: the threshold of the rank above the cap. */
    public static double maxPoints(Set<Mark> marks) {
        int cap = cap(marks);
        // Stopping at the next rank's threshold lets points fill the capped rank's bar; with cap 3
        // progress stops at 1000, the threshold of rank 4. At MAX_RANK it stays at threshold(9).
        return cap == 0 ? 0.0 : threshold(Math.min(MAX_RANK, cap + 1));
    }

    /** Weight a school carries at {@code rank}: zero below {@link #PRACTISED_RANK}, then 1, 3, 6, ... */
    public static int weightAt(int rank) {
        int r = Math.clamp(rank, 0, MAX_RANK);
        // Triangular numbers from PRACTISED_RANK: ranks 4, 5, 6 weigh 1, 3, 6, and rank 9 weighs
        // 21.
        return r < PRACTISED_RANK ? 0 : (r - PRACTISED_RANK + 1) * (r - PRACTISED_RANK + 2) / 2;
    }

    /** {@link #weightAt(int)}, halved when rested. */
    public static double weight(int rank, boolean rested) {
        return weightAt(rank) * (rested ? 0.5 : 1.0);
    }

    /** Base breadth plus one per full {@link #ARCANA_PER_BREADTH} arcana. */
    public static int breadth(int arcana, int breadthBase) {
        // Integer division drops partial sets, so 14 arcana add 2; negative arcana add nothing.
        return breadthBase + Math.max(0, arcana) / ARCANA_PER_BREADTH;
    }

    public static int breadth(int arcana) {
        return breadth(arcana, BREADTH_BASE);
    }

    /** Share of a gain that is kept: {@code breadth / (breadth + otherWeight)}, breadth at least 1. */
    public static double pace(double breadth, double otherWeight) {
        // The floor of 1 keeps the divisor positive, so pace stays in (0, 1]: breadth 10 against
        // weight 10 keeps half a gain.
        double b = Math.max(1.0, breadth);
        return b / (b + Math.max(0.0, otherWeight));
    }

    /**
     * Tuning of the pace model.
     *
     * @param breadthBase base breadth, at least 1
     * @param rankWeight when {@code false}, pace is always 1
     */
    public record Rules(int breadthBase, boolean rankWeight) {
        public static final Rules DEFAULT = new Rules(BREADTH_BASE, true);

        public Rules {
            // Holds breadth at 1 or more even when built with zero or a negative value.
            breadthBase = Math.max(1, breadthBase);
        }

        public int breadth(int arcana) {
            return SoftLimit.breadth(arcana, breadthBase);
        }

        /** {@link SoftLimit#pace(double, double)}, or {@code 1} when rank weight is off. */
        public double pace(double breadth, double otherWeight) {
            return rankWeight ? SoftLimit.pace(breadth, otherWeight) : 1.0;
        }
    }

    /** Discount for a rank: {@link #RANK_DISCOUNT} per rank above the first, up to {@link #MAX_RANK}. */
    public static double rankDiscount(int rank) {
        // Rank 9 gives 0.03 * 8 = 0.24; higher ranks give the same.
        return rank <= 1 ? 0.0 : RANK_DISCOUNT * (Math.min(rank, MAX_RANK) - 1);
    }

    /** Fraction 0..1 of the way from {@code rank} to the next rank; 1 at {@link #MAX_RANK}. */
    public static double progress(double points, int rank) {
        if (rank >= MAX_RANK) return 1.0;
        // Ranks below 1 measure from rank 1, so rank 0 shows progress towards rank 2.
        double from = threshold(Math.max(1, rank));
        double to = threshold(Math.max(1, rank) + 1);
        // The span of at least 1 keeps the division finite; rank 4 with 1500 points gives (1500 -
        // 1000) / 1000 = 0.5.
        return Math.clamp((points - from) / Math.max(1.0, to - from), 0.0, 1.0);
    }

    private SoftLimit() {
    }
}
