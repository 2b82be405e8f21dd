package com.melnevex.core.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reads an effect's origin ledger: the entries for one effect, newest last. Vanilla keeps weaker
 * applications running underneath a stronger one, so the ledger answers which entry the live
 * amplifier came from and which wait beneath it.
 */
public final class EffectLedger {

	private EffectLedger() {}

	/** The newest still-running entry at {@code amplifier}, which the live instance came from. */
	public static Optional<EffectOrigin> current(List<EffectOrigin> ledger, int amplifier, long now) {
		// The walk goes backwards so the newest matching entry wins.
		for (int i = ledger.size() - 1; i >= 0; i--) {
			EffectOrigin e = ledger.get(i);
			if (e.amplifier() == amplifier && e.live(now)) return Optional.of(e);
		}
		return Optional.empty();
	}

	/** The still-running entries weaker than {@code amplifier}, strongest first. */
	public static List<EffectOrigin> underneath(List<EffectOrigin> ledger, int amplifier, long now) {
		List<EffectOrigin> out = new ArrayList<>();
		for (EffectOrigin e : ledger) {
			if (e.amplifier() < amplifier && e.live(now)) out.add(e);
		}
		// Sorted by descending amplifier. List.sort is stable, so equal amplifiers keep their
		// ledger order.
		out.sort((a, b) -> Integer.compare(b.amplifier(), a.amplifier()));
		return out;
	}

	/** The ledger with {@code entry} added, dropping entries that have run out. */
	public static List<EffectOrigin> add(List<EffectOrigin> ledger, EffectOrigin entry, long now) {
		List<EffectOrigin> out = new ArrayList<>();
		for (EffectOrigin e : ledger) {
			// A new entry at the same amplifier replaces the old one.
			if (e.live(now) && e.amplifier() != entry.amplifier()) out.add(e);
		}
		// The new entry goes last, which keeps the ledger newest-last.
		out.add(entry);
		return out;
	}
}
