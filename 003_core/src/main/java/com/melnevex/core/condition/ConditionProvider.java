package com.melnevex.core.condition;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * A system that owns some of a player's conditions and reports them when polled, rather than
 * applying and ending them itself. Every {@link #period()} ticks the server asks it for the
 * player's conditions; what it reports is adopted or updated, and what it stops reporting ends
 * with {@link EndReason#PROVIDER}. Register with {@link Conditions#registerProvider}.
 */
public interface ConditionProvider {

	/** The provider's id, stamped on every condition it reports. */
	Identifier id();

	/** Ticks between polls; once a second unless the provider says otherwise. */
	default int period() {
		// Each poll runs collect once for the player. What the provider stops reporting ends at
		// the next poll, so a longer period delays those ends.
		return 20;
	}

	/** Reports the player's conditions now into {@code out}. */
	void collect(ServerPlayer player, Sink out);

	/** Where a provider puts what it reports. */
	interface Sink {
		/**
		 * Reports a condition of {@code kind} at {@code stage} and {@code severity}, lasting as
		 * {@code until} says.
		 *
		 * @return the condition as stored, carrying the provider's id
		 */
		Condition put(Identifier kind, int stage, float severity, @Nullable Component until, Origin origin);

		/** Reports a condition built in full. */
		void put(Condition condition);
	}
}
