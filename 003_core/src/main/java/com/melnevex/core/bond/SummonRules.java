package com.melnevex.core.bond;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/** The summon rules that are plain arithmetic, each as a function. */
public final class SummonRules {

    /** A caster may command at most this many summons at once. */
    public static final int PER_CASTER = 8;

    /** No more than this many summons may stand within {@link #NEARBY_RADIUS}. */
    public static final int NEARBY = 24;
    public static final int NEARBY_RADIUS = 48;

    /** Distance from its caster past which a summon is beyond the leash. */
    public static final int LEASH = 64;

    /** How long a summon may be away before it counts as left behind. */
    public static final int AWAY_TICKS = 200;

    public static final int CHECK_EVERY = 10;

    /**
     * Twelve hundred ticks, that is 120 checks at one per 10 ticks.
     */
    public static final int UNBOUND_TICKS = CHECK_EVERY * 120;

    private SummonRules() {}

    /**
     * Whether another summon may be cast given the caster's count and the count nearby:
     * null if allowed, otherwise the cap that was hit.
     */
    public static Summon.@Nullable Refusal caps(int mine, int maxMine, int near, int maxNear) {
        // The caster's own cap is checked first, so when both caps are hit the result is
        // CASTER_FULL.
        if (mine >= maxMine) return Summon.Refusal.CASTER_FULL;
        if (near >= maxNear) return Summon.Refusal.AREA_FULL;
        return null;
    }

    /**
     * The game time a summon cast at {@code now} for {@code ticks} ends. A negative or zero
     * {@code ticks} is no limit at all.
     */
    public static long ends(long now, int ticks) {
        // With now 1000 and ticks 600 the result is 1600; 0 or less returns MAX_VALUE, which
        // timed() reads as untimed.
        return ticks <= 0 ? Long.MAX_VALUE : now + ticks;
    }

    /** Whether more than 12000 ticks have passed since {@code before}; a negative {@code before} never has. */
    public static boolean passedDawn(long before, long now) {
        // With before 5000, now 17000 is not past but 17001 is.
        return before >= 0L && now - before > 12000L;
    }

    /**
     * How long a summon has been away, given its last count, whether it is far from its caster
     * now, and the step. Grows by a step while far and resets to zero otherwise.
     */
    public static int away(int ticks, boolean far, int every) {
        // Called once per check; with every 10, twenty far checks reach 200 and so leftBehind.
        return far ? ticks + every : 0;
    }

    /** Whether the time away has reached the allowance. */
    public static boolean leftBehind(int awayTicks) {
        return awayTicks >= AWAY_TICKS;
    }

    /** Whether a summon is farther than the leash from its caster. */
    public static boolean beyondLeash(double distanceSqr) {
        // Compared squared to avoid a square root: over 4096 is beyond a 64-block leash.
        return distanceSqr > (double) LEASH * LEASH;
    }

    // -- Where a summon returns to --------------------------------------------------------

    /**
     * Offsets around the caster for a returning summon, grouped by height (level, one up, one
     * down): every horizontal offset two or three blocks out.
     */
    public static final List<List<Vec3i>> RETURN_SPOTS = returnSpots();

    private static List<List<Vec3i>> returnSpots() {
        List<List<Vec3i>> heights = new ArrayList<>();
        // The order 0, 1, -1 sets the order in which heights are tried: level first.
        for (int dy : new int[]{0, 1, -1}) {
            List<Vec3i> ring = new ArrayList<>();
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // Chebyshev distance 2 or 3 excludes the 5x5 centre: 49 - 25 = 24 offsets per
                    // height.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) >= 2) {
                        ring.add(new Vec3i(dx, dy, dz));
                    }
                }
            }
            heights.add(List.copyOf(ring));
        }
        return List.copyOf(heights);
    }
}
