package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/**
 * A former process: its input stock (an exact item, or optionally any item carrying a tag), how
 * many input items one process takes, its output and output count, and its duration in ticks.
 */
public record FormerRecipe(String key, String inputItem, @Nullable String inputTag, int inputCount, String output,
		int outputCount, int ticks) {

	public FormerRecipe {
		// Positive counts and duration are required because Former divides by inputCount,
		// outputCount and ticks.
		if (inputCount <= 0 || outputCount <= 0 || ticks <= 0) {
			throw new IllegalArgumentException("bad former recipe " + key);
		}
	}

	/**
	 * Whether this process takes {@code item} as its stock: the exact item, else any item of the
	 * tag.
	 */
	public boolean accepts(Catalog catalog, @Nullable String item) {
		if (item == null) {
			return false;
		}
		// A null tag means only the exact item is accepted.
		return item.equals(inputItem) || (inputTag != null && catalog.hasTag(item, inputTag));
	}
}
