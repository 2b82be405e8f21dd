package com.melnevex.environment.weather.client;

import java.util.Arrays;

/**
 * Decides when a lightning ask starts a sky flash and how that flash fades.
 * <p>
 * Asks close together within one bolt's span count as the same bolt, and at most STARTS flashes
 * may begin in any WINDOW ticks.
 */
public final class SkyFlash {
	/** Ticks a flash takes to fade out. */
	public static final int FADE_TICKS = 10;

	/** Ticks within which at most STARTS flashes may begin. */
	public static final int WINDOW = 20;

	/**
	 * Most flashes that may begin in one WINDOW.
	 */
	public static final int STARTS = 3;
	/**
	 * Asks at most this many ticks apart (11) join the same bolt.
	 */
	public static final int BOLT_GAP = 2 + FADE_TICKS - 1;
	/**
	 * A bolt stops absorbing asks this many ticks after its flash began.
	 */
	public static final int BOLT_TICKS = 40;

	/**
	 * Start ticks of the latest flashes; the oldest is replaced.
	 */
	private final long[] starts = new long[STARTS];
	/** Anchored far back so the first ask is never mistaken for a continuing bolt. */
	private long lastAsk = Long.MIN_VALUE / 2;
	/** Anchored like lastAsk, so the first ask is never taken as part of an earlier bolt. */
	private long started = Long.MIN_VALUE / 2;
	private float peak;
	// -1 while no flash is showing.
	private int age = -1;

	public SkyFlash() {
		// Halved so subtracting from a current tick cannot overflow.
		Arrays.fill(this.starts, Long.MIN_VALUE / 2);
	}

	/**
	 * Starts a flash unless the ask continues the current bolt or the window is full.
	 *
	 * @param peak Flash strength, capped at 1.
	 * @return True when this ask starts a flash.
	 */
	public boolean ask(final long now, final float peak) {
		// The ask time is recorded even when refused, so a steady stream stays one bolt.
		final boolean sameBolt = now - this.lastAsk <= BOLT_GAP && now - this.started <= BOLT_TICKS;
		this.lastAsk = now;
		if (sameBolt || peak <= 0F) {
			return false;
		}
		int oldest = 0;
		for (int i = 1; i < STARTS; i++) {
			if (this.starts[i] < this.starts[oldest]) {
				oldest = i;
			}
		}
		// Refused when the oldest of the last STARTS flashes is under WINDOW ticks old.
		if (now - this.starts[oldest] < WINDOW) {
			return false;
		}
		this.starts[oldest] = now;
		this.started = now;
		this.peak = Math.min(peak, 1F);
		this.age = 0;
		return true;
	}

	/** Advances the fade; the flash ends after FADE_TICKS. */
	public void tick() {
		if (this.age < 0) {
			return;
		}
		this.age++;
		if (this.age > FADE_TICKS) {
			this.age = -1;
		}
	}

	/**
	 * Quadratic fade from the peak down to zero.
	 *
	 * @return Flash alpha in [0, peak].
	 */
	public float level() {
		if (this.age < 0) {
			return 0F;
		}
		// Age 5 of 10 leaves 0.5, so alpha is a quarter of peak.
		final float left = 1F - this.age / (float) FADE_TICKS;
		return this.peak * left * left;
	}

	/** Ends any showing flash. */
	public void reset() {
		this.age = -1;
	}

	/**
	 * Dims far flashes: full up to 48 blocks, falling linearly to 0.35. An unknown (NaN) distance
	 * counts as near.
	 *
	 * @param horizontal Horizontal distance from camera to the bolt, in blocks.
	 * @return Distance factor in [0.35, 1].
	 */
	public static float distanceFactor(final float horizontal) {
		if (Float.isNaN(horizontal)) {
			return 1F;
		}
		// Full up to 48 blocks; reaches 0.35 at 172.8 blocks.
		return Math.clamp(1.25F - horizontal / 96F / 2F, 0.35F, 1F);
	}
}
