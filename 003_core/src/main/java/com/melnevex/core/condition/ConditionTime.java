package com.melnevex.core.condition;

import java.util.Locale;

/**
 * How long something has left, as a clock: {@code m:ss}, or {@code h:mm:ss} past an hour.
 */
public final class ConditionTime {

	private ConditionTime() {}

	/** {@code ticks} as a clock at {@code tickRate} ticks a second. */
	public static String clock(long ticks, float tickRate) {
		// Time is rounded up, so 21 ticks at 20 a second shows 0:02. A rate below 1 counts as 1,
		// and negative ticks count as 0.
		long seconds = (long) Math.ceil(Math.max(0, ticks) / (double) Math.max(1f, tickRate));
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
				: String.format(Locale.ROOT, "%d:%02d", m, s);
	}
}
