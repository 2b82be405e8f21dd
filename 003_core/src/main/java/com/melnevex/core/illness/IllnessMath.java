package com.melnevex.core.illness;

/**
 * The illness arithmetic, kept free of the game so it can be tested on its own.
 */
public final class IllnessMath {

	/** The fewest ticks tending may leave a condition with. */
	public static final int LEAST_LEFT = 40;

	private IllnessMath() {
	}

	/**
	 * When an exposure shows, in [min, max]. {@code roll} is a draw in [0, 1), clamped to [0, 1].
	 */
	public static int incubation(int min, int max, double roll) {
		if (max <= min) {
			// Covers max below min too, returning min raised to 0.
			return Math.max(0, min);
		}
		double at = Math.clamp(roll, 0.0D, 1.0D);
		// min 400, max 1200, roll 0.25 gives 400 + 0.25 * 800 = 600.
		return (int) Math.round(min + at * (max - min));
	}

	/**
	 * The chance of carrying at a distance: {@code base} at zero distance, falling linearly to
	 * nothing at {@code reach}.
	 */
	public static double chanceAt(double base, double distance, double reach) {
		if (reach <= 0.0D || distance >= reach) {
			return 0.0D;
		}
		// base 0.5, reach 4, distance 2 gives 0.5 * (1 - 2/4) = 0.25; a negative distance counts
		// as 0.
		return Math.max(0.0D, base) * (1.0D - Math.max(0.0D, distance) / reach);
	}

	/**
	 * How far through the run, [0, 1]. {@code -1} for a condition with no end, which has no position
	 * to be in.
	 */
	public static float severity(long startedAt, long endsAt, long now) {
		if (endsAt < 0L) {
			return -1.0F;
		}
		// At least 1, so an end at or before the start never divides by zero.
		long length = Math.max(1L, endsAt - startedAt);
		return (float) Math.clamp((double) (now - startedAt) / (double) length, 0.0D, 1.0D);
	}

	/**
	 * When a condition ends, after {@code ticks} of being tended. Tending moves the end closer; a
	 * condition with no end keeps none.
	 */
	public static long tendEnd(long endsAt, long now, int ticks) {
		if (endsAt < 0L) {
			return endsAt;
		}
		// Tending never brings the end nearer than LEAST_LEFT ticks from now.
		return Math.min(endsAt, Math.max(now + LEAST_LEFT, endsAt - Math.max(0, ticks)));
	}

	/** Moves the start later by {@code ticks} of tending, but never past {@code now}. */
	public static long tendStart(long startedAt, long now, int ticks) {
		return Math.min(now, startedAt + Math.max(0, ticks));
	}

	/** Whether a recovered body is still immune. A negative {@code until} never runs out. */
	public static boolean immune(long until, long now) {
		// An until equal to now has already run out.
		return until < 0L || until > now;
	}

	/** Ticks of immunity left, or {@code -1} when it never runs out. */
	public static long immunityLeft(long until, long now) {
		return until < 0L ? -1L : Math.max(0L, until - now);
	}
}
