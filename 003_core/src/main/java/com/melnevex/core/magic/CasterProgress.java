package com.melnevex.core.magic;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Hook for a progression system to feed spell gating: the caster's level, the discount they have
 * earned, and notice of what they spent.
 *
 * <p>Nothing is installed by default, and {@link #NONE} is used instead: no level limit and no
 * discount. A progression mod installs its own implementation through {@link #install}.
 */
public interface CasterProgress {
	/** The caster's level, for gating. */
	int level(Player player);

	/** The discount this player has earned. */
	double discount(Player player);

	/** Called after a chargeable step has been paid. */
	void spent(ServerPlayer player, float cost);

	/** Used when nothing is installed: no level gate, no discount. */
	CasterProgress NONE = new CasterProgress() {
		@Override
		public int level(Player player) {
			// Integer.MAX_VALUE rather than a real level, so any level requirement compared
			// against it passes.
			return Integer.MAX_VALUE; // no leveling system installed means no level gate
		}

		@Override
		public double discount(Player player) {
			return 0;
		}

		@Override
		public void spent(ServerPlayer player, float cost) {
		}
	};

	/**
	 * Never returns null: falls back to NONE until something is installed.
	 */
	static CasterProgress get() {
		var installed = Holder.INSTALLED.get();
		return installed != null ? installed : NONE;
	}

	/** Whether an implementation has been installed; {@link #get} cannot tell, since it falls back to {@link #NONE}. */
	static boolean installed() {
		return Holder.INSTALLED.get() != null;
	}

	static void install(CasterProgress progress) {
		Holder.INSTALLED.set(progress);
	}

	/** Installs {@code next} and returns what was installed before, so a caller can restore it. */
	static @Nullable CasterProgress swap(@Nullable CasterProgress next) {
		// Passing null uninstalls, after which get returns NONE again.
		return Holder.INSTALLED.getAndSet(next);
	}

	/**
	 * Nested so the reference stays private; interface fields cannot be mutable or private.
	 */
	final class Holder {
		/**
		 * Atomic so install and swap from one thread are seen by get on another without locking.
		 */
		private static final AtomicReference<CasterProgress> INSTALLED = new AtomicReference<>();

		private Holder() {
		}
	}
}
