package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

/**
 * The gatekeeper a crossing attempt passes through. Order matters and is the contract: a portal must
 * exist, be open, be linked, must not be its own destination, spectators never cross, the subject must
 * be within a plausible step of the aperture, the step must actually pierce it, and the destination
 * gate must accept the arrival. A rejection carries its reason so the caller can decide how to react.
 */
public final class CrossingValidator {

	/** Why a crossing was refused, when it was. */
	public enum Rejection {
		/** The crossing is accepted. */
		NONE,
		/** No such portal exists. */
		PORTAL_MISSING,
		/** The portal is closed. */
		PORTAL_CLOSED,
		/** The portal has no destination. */
		NOT_LINKED,
		/** A portal does not carry crossings to itself. */
		SAME_ENDPOINT,
		/** Spectators never travel through here. */
		SPECTATOR,
		/** The subject is too far away for any plausible step. */
		TOO_FAR,
		/** The step does not actually cross the aperture. */
		NO_APERTURE_PIERCE,
		/** The destination refused the arrival. */
		OUTSIDE_BORDER
	}

	/** Decides whether an arrival position is acceptable. */
	@FunctionalInterface
	public interface DestinationGate {
		/** Allows every arrival. */
		DestinationGate ALWAYS = arrival -> true;

		/** May something arrive at the given destination position. */
		boolean allows(Vec3d arrivalPosition);
	}

	/** Everything the validator needs to know about one attempted crossing. */
	public record Attempt(Optional<PortalEndpoint> named, Vec3d from, Vec3d to, Vec3d velocity,
						  float yaw, float pitch, boolean spectator) {

		/**
		 * velocity is left unchecked, so a null velocity reaches the planner unchanged.
		 */
		public Attempt {
			if (named == null || from == null || to == null) {
				throw new IllegalArgumentException("a crossing attempt needs a portal name, a from and a to");
			}
		}

		/** A non-spectator attempt. */
		public static Attempt of(Optional<PortalEndpoint> named, Vec3d from, Vec3d to, Vec3d velocity,
								 float yaw, float pitch) {
			// A fresh attempt is never a spectator's; use asSpectator to flag one.
			return new Attempt(named, from, to, velocity, yaw, pitch, false);
		}

		/** The same attempt, flagged as a spectator's. */
		public Attempt asSpectator() {
			return new Attempt(named, from, to, velocity, yaw, pitch, true);
		}
	}

	/** The outcome: why it was refused, or the resolved destination and its plan. */
	public record Verdict(Rejection rejection, Optional<PortalEndpoint> source,
						  Optional<PortalEndpoint> destination, Optional<CrossingPlanner.Plan> plan) {

		public Verdict {
			if (rejection == null || source == null || destination == null || plan == null) {
				throw new IllegalArgumentException("a verdict field must not be null");
			}
		}

		/** True if the crossing was accepted and carries a plan. */
		public boolean accepted() {
			// Both halves must hold; a NONE rejection with no plan still counts as refused.
			return rejection == Rejection.NONE && plan.isPresent();
		}

		/** The plan of an accepted crossing. @throws IllegalStateException if rejected */
		public CrossingPlanner.Plan requirePlan() {
			// The message names the rejection reason, so a rejected verdict reports why it failed.
			return plan.orElseThrow(() -> new IllegalStateException("crossing rejected: " + rejection));
		}

		static Verdict accept(PortalEndpoint source, PortalEndpoint destination, CrossingPlanner.Plan plan) {
			return new Verdict(Rejection.NONE, Optional.of(source), Optional.of(destination), Optional.of(plan));
		}

		static Verdict reject(Rejection rejection, PortalEndpoint source) {
			// The source may be null when the portal was never found, so it becomes an empty
			// Optional.
			return new Verdict(rejection, Optional.ofNullable(source), Optional.empty(), Optional.empty());
		}
	}

	private CrossingValidator() {
	}

	/** Validates with a gate that allows every arrival. */
	public static Verdict validate(Attempt attempt, PortalRegistry registry) {
		return validate(attempt, registry, DestinationGate.ALWAYS);
	}

	/**
	 * Validates one crossing attempt in the fixed order documented on the class.
	 *
	 * @param registry the authoritative registry
	 * @param gate     the destination gate
	 * @return the verdict, carrying the plan on acceptance
	 */
	public static Verdict validate(Attempt attempt, PortalRegistry registry, DestinationGate gate) {
		// Any null argument is reported as a missing portal rather than thrown.
		if (attempt == null || registry == null || gate == null) {
			return Verdict.reject(Rejection.PORTAL_MISSING, null);
		}
		if (attempt.named().isEmpty()) {
			return Verdict.reject(Rejection.PORTAL_MISSING, null);
		}
		PortalEndpoint source = attempt.named().get();
		if (!source.open()) {
			return Verdict.reject(Rejection.PORTAL_CLOSED, source);
		}
		Optional<PortalEndpoint> partner = registry.partnerOf(source.id());
		if (partner.isEmpty()) {
			return Verdict.reject(Rejection.NOT_LINKED, source);
		}
		PortalEndpoint destination = partner.get();
		// A registry that pairs a portal with itself is refused here, before any geometry is
		// computed.
		if (destination.id().equals(source.id())) {
			return Verdict.reject(Rejection.SAME_ENDPOINT, source);
		}
		// Spectators are refused only after the link checks, so a missing or closed portal still
		// reports that reason first.
		if (attempt.spectator()) {
			return Verdict.reject(Rejection.SPECTATOR, source);
		}
		// This cheap distance check runs before planning, so a far-off subject never reaches the
		// planner.
		if (PortalFrames.distanceToAperture(source.frame(), attempt.from())
				> PortalCrossingDetector.maximumPlausibleStep()) {
			return Verdict.reject(Rejection.TOO_FAR, source);
		}
		Optional<CrossingPlanner.Plan> plan = CrossingPlanner.plan(source, destination, attempt.from(),
				attempt.to(), attempt.velocity(), attempt.yaw(), attempt.pitch());
		// An empty plan means the from-to step never crosses the aperture.
		if (plan.isEmpty()) {
			return Verdict.reject(Rejection.NO_APERTURE_PIERCE, source);
		}
		// The gate sees the planned arrival position, not the subject's current one.
		if (!gate.allows(plan.get().position())) {
			return Verdict.reject(Rejection.OUTSIDE_BORDER, source);
		}
		// The destination is the registry's partner, not anything carried by the attempt.
		return Verdict.accept(source, destination, plan.get());
	}
}
