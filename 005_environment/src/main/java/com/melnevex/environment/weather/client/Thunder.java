package com.melnevex.environment.weather.client;

/**
 * Pure thunder timing and loudness functions. Distances are camera to bolt in blocks.
 */
public final class Thunder {
	/** Speed of sound in blocks per tick. */
	public static final float BLOCKS_PER_TICK = 0.80F;
	/** Farthest distance at which thunder is heard. */
	public static final float HEARD = 160F;
	/** Crossovers between the tiers: under 3 s, 3 to 7 s, beyond. */
	public static final float NEAR_UNDER = 48F;
	/**
	 * Upper limit of the middle tier.
	 */
	public static final float MID_UNDER = 112F;

	/** Blocks per second of delay, as counted by seconds(). */
	public static final float PLACE_AT = 16F;

	public enum Reach {
		NEAR, MID, FAR
	}

	private static final String[] POINTS =
		{"e", "se", "s", "sw", "w", "nw", "n", "ne"};

	private Thunder() {
	}

	public static boolean heard(final double distance) {
		return distance <= HEARD;
	}

	public static int delayTicks(final double distance) {
		// E.g. 80 blocks gives a 100 tick delay.
		return (int) Math.round(Math.max(0D, distance) / BLOCKS_PER_TICK);
	}

	public static int seconds(final double distance) {
		// Never below one second, so a close bolt still reports 1.
		return Math.max(1, (int) Math.round(Math.max(0D, distance) / PLACE_AT));
	}

	public static Reach reach(final double distance) {
		return distance < NEAR_UNDER ? Reach.NEAR
			: distance < MID_UNDER ? Reach.MID : Reach.FAR;
	}

	/** Falls linearly with distance, full up to 24 blocks.
	 *
	 * @return Relative volume in [0.35, 1].
	 */
	public static float volume(final double distance) {
		// Full up to 24 blocks; reaches 0.35 at 180.
		return (float) Math.clamp(1.1D - distance / 240D, 0.35D, 1D);
	}

	/** Eight-point direction of (dx, dz) in world axes, +x east and +z south; "n" at zero. */
	public static String compass(final double dx, final double dz) {
		if (Math.abs(dx) < 1.0E-9D && Math.abs(dz) < 1.0E-9D) {
			return "n";
		}
		// atan2 counted in eighths of a turn, so POINTS runs clockwise from east given +z south.
		final int i = Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (Math.PI / 4D)), 8);
		return POINTS[i];
	}
}
