package com.melnevex.portals.crossing;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The rules about the crossing itself rather than the door - what is allowed to step in, and to
 * go where - kept in one place.
 */
public final class PortalRules {
	private PortalRules() {
	}

	public enum Refusal {
		/** The entity may not use portals right now. */
		CANNOT_USE_PORTALS("may not use portals right now"),
		/** Spectators are never carried by a portal. */
		SPECTATOR("spectators do not travel by portal"),
		/** The source level does not allow entering the target level by portal. */
		NETHER_CLOSED("entering the Nether by portal is turned off"),
		/** The entity may not be teleported from the source level to the target level. */
		CANNOT_TELEPORT("may not teleport there");

		private final String reason;

		Refusal(String reason) {
			this.reason = reason;
		}

		/** A short, human-readable reason for the refusal. */
		public String reason() {
			return reason;
		}
	}

	/**
	 * Whether {@code root} is allowed to step into a portal at all.
	 */
	public static Optional<Refusal> traveller(Entity root) {
		// Spectators are checked first, so a spectator always gets SPECTATOR, even if it also
		// could not use portals.
		if (root.isSpectator()) return Optional.of(Refusal.SPECTATOR);

		// The false argument is passed unchanged to canUsePortal.
		if (!root.canUsePortal(false)) return Optional.of(Refusal.CANNOT_USE_PORTALS);

		return Optional.empty();
	}

	/** Whether the journey from {@code from} to {@code to} is one {@code root} is allowed to make. */
	public static Optional<Refusal> trip(Entity root, ServerLevel from, ServerLevel to) {
		// Travel within one level skips the level rule, so NETHER_CLOSED only applies between two
		// different levels.
		if (from != to && !from.isAllowedToEnterPortal(to)) return Optional.of(Refusal.NETHER_CLOSED);

		// This runs even within one level, so an entity refused teleport is stopped there too.
		if (!root.canTeleport(from, to)) return Optional.of(Refusal.CANNOT_TELEPORT);

		return Optional.empty();
	}

	/**
	 * Arms the portal cooldown on a traveller that has arrived.
	 */
	public static void arrived(Entity root) {
		// The cooldown is set only on arrival, after both checks have passed and the move has
		// happened.
		root.setPortalCooldown();
	}
}
