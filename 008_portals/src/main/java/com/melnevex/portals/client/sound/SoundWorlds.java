package com.melnevex.portals.client.sound;

import org.jspecify.annotations.Nullable;

/**
 * Decides which world a sound comes from, when that is not the listener's.
 */
final class SoundWorlds {
	private SoundWorlds() {
	}

	/**
	 * @param at    the world a claimed span names, or {@code null}
	 * @param near  the world the call itself arrived in, or {@code null}
	 * @param hear  the world the listener stands in
	 * @return the claimed world, else the caller's, when it differs from the listener's;
	 * otherwise {@code null}
	 */
	static <K> @Nullable K far(@Nullable K at, @Nullable K near, @Nullable K hear) {
		// A claim always wins over the caller's world. If the claim names the listener's own
		// world, the result is null even when near differs.
		K from = at != null ? at : near;

		// For example, with at = null, near = A and hear = B, the result is A; with at = B, near =
		// A and hear = B, it is null.
		return from != null && hear != null && !from.equals(hear) ? from : null;
	}
}
