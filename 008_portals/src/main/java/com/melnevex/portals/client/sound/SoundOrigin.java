package com.melnevex.portals.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * The level a sound is claimed to come from, for the span of the call that plays it.
 *
 * <p>Spans nest; only the outermost claim counts. The claim is not validated here.</p>
 */
public final class SoundOrigin {
	/** On the client thread only - see {@link #enter}. */
	private static @Nullable ClientLevel level;

	/** Nests, because spans can be opened inside one another. */
	private static int depth;

	private SoundOrigin() {
	}

	/**
	 * The level the current sounds are claimed to come from - {@code null} outside any span.
	 */
	public static @Nullable ClientLevel current() {
		return depth > 0 ? level : null;
	}

	/**
	 * Opens a span for {@code claimed}, on the client thread only.
	 *
	 * @return whether a span was opened, which is what pairs it to {@link #exit}
	 */
	public static boolean enter(@Nullable ClientLevel claimed) {
		// Returning false makes the matching exit(false) a no-op, so the depth stays balanced.
		if (claimed == null || !Minecraft.getInstance().isSameThread()) return false;

		// Only the outermost span sets the level; inner claims are ignored until depth returns to
		// zero.
		if (depth++ == 0) level = claimed;

		return true;
	}

	/** Closes a span opened by {@link #enter}, given what it returned. */
	public static void exit(boolean entered) {
		if (!entered) return;

		// Depth is clamped at zero, so an exit after clear cannot drive it negative and hide the
		// next claim.
		if (--depth <= 0) {
			depth = 0;
			level = null;
		}
	}

	/** Forgets any span that never closed. */
	static void clear() {
		depth = 0;
		level = null;
	}
}
