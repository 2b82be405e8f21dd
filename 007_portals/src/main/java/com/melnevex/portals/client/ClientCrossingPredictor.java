/*
 * Predicts a portal crossing on the client before the server answers, then reconciles when the
 * answer arrives. tickObserve compares each frame with the last observed one, picks the first
 * linked portal the step passes through and hands it to begin, which plans the destination state,
 * opens a sequenced transaction, previews it and sends the request. accept confirms or rolls back
 * by server result, and tick rolls back on expiry. Only one non-terminal transaction can exist at
 * a time, and every visible effect goes through Callbacks.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.crossing.CrossingPlanner;
import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.crossing.CrossingTransaction;
import com.melnevex.portals.net.CrossingRequestPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Client-local, reconcilable prediction for authoritative server-side portal crossings. */
public final class ClientCrossingPredictor {

	/** Prediction side effects kept outside the reducer. */
	public interface Callbacks {
		/**
		 * Checked in begin; a false answer stops the prediction before any state changes.
		 */
		boolean destinationReady(ResourceKey<Level> dimension);

		void send(CrossingRequestPayload request);

		void preview(State destination);

		void confirm(State destination);

		void cancel(State source);
	}

	public record State(ResourceKey<Level> dimension, Vec3d position, Vec3d velocity, float yaw,
			float pitch) {
		public State {
			Objects.requireNonNull(dimension, "dimension");
			Objects.requireNonNull(position, "position");
			Objects.requireNonNull(velocity, "velocity");
		}
	}

	public record Prediction(PortalEndpoint source, PortalEndpoint destination, PortalTransform transform,
			State committed, State predicted) {
		public Vec3d mapCameraPosition(Vec3d sourceCameraPosition) {
			return transform.mapPosition(sourceCameraPosition);
		}

		public Vec3d mapCameraDirection(Vec3d sourceDirection) {
			return transform.mapLook(sourceDirection);
		}
	}

	/**
	 * Sequence of the last request; begin derives the next number from it, and results are matched
	 * to the transaction by sequence.
	 */
	private int lastSequence = -1;
	private CrossingTransaction transaction;
	private State committed;
	private State predicted;
	/**
	 * Previous frame, the start of the crossing segment; after a confirm or cancel it becomes the
	 * state the player was moved to, so the next step is measured from there.
	 */
	private State lastObserved;
	private Prediction prediction;

	/** Observe the next frame and start a prediction only when the step from the previous frame crosses a portal. */
	public boolean tickObserve(
			State current, Collection<PortalEndpoint> endpoints, long nowTick, Callbacks callbacks) {
		Objects.requireNonNull(current, "current");
		Objects.requireNonNull(endpoints, "endpoints");
		Objects.requireNonNull(callbacks, "callbacks");
		// Expiry is handled first, so a timed-out prediction is rolled back before this frame is
		// checked.
		tick(nowTick, callbacks);
		State previous = lastObserved;
		lastObserved = current;
		// The frame is still recorded when nothing is predicted: a first frame, a dimension change
		// or a pending transaction only sets the base for the next step.
		if (previous == null || !previous.dimension().equals(current.dimension())
				|| transaction != null && !transaction.isTerminal()) {
			return false;
		}
		Map<Identifier, PortalEndpoint> byId = new HashMap<>();
		endpoints.forEach(endpoint -> byId.put(endpoint.id(), endpoint));
		// A source qualifies only if it is open, in the player's dimension, and linked to an open
		// endpoint that links back to it; among crossed portals the smallest segment fraction
		// wins, so hits at 0.7 and 0.3 pick the one at 0.3, reached first.
		Optional<ObservedPair> pair = endpoints.stream()
				.filter(PortalEndpoint::open)
				.filter(endpoint -> endpoint.dimension().equals(current.dimension()))
				.map(source -> source.link().map(byId::get)
						.filter(Objects::nonNull)
						.filter(PortalEndpoint::open)
						.filter(destination -> destination.link().filter(source.id()::equals).isPresent())
						.flatMap(destination -> PortalCrossingDetector.detect(source.frame(), previous.position(),
								current.position()).map(hit -> new ObservedPair(
										source, destination, hit.segmentFraction()))))
				.flatMap(Optional::stream)
				.min(Comparator.comparingDouble(ObservedPair::fraction));
		if (pair.isEmpty()) {
			return false;
		}
		// Predict only from observed history and the already-arrived current frame.
		State entry =
				new State(previous.dimension(), previous.position(), current.velocity(), current.yaw(), current.pitch());
		return begin(pair.get().source(), pair.get().destination(), entry, current.position(), nowTick, callbacks);
	}

	/** Begin a prediction from an already-observed source state. */
	public boolean begin(
			PortalEndpoint endpoint,
			PortalEndpoint destination,
			State start,
			Vec3d targetPosition,
			long nowTick,
			Callbacks callbacks) {
		Objects.requireNonNull(callbacks, "callbacks");
		if (transaction != null && !transaction.isTerminal()) {
			return false;
		}
		if (!endpoint.dimension().equals(start.dimension()) || !callbacks.destinationReady(destination.dimension())) {
			return false;
		}
		Optional<CrossingPlanner.Plan> plan = CrossingPlanner.plan(
				endpoint, destination, start.position(), targetPosition, start.velocity(), start.yaw(), start.pitch());
		if (plan.isEmpty()) {
			return false;
		}
		// State changes only once the plan succeeds; committed holds the source state every
		// rollback returns to.
		lastSequence = CrossingTransaction.nextSequence(lastSequence);
		transaction = CrossingTransaction.begin(lastSequence, nowTick);
		committed = start;
		CrossingPlanner.Plan crossing = plan.get();
		predicted = new State(destination.dimension(),
				crossing.position(), crossing.velocity(), crossing.yaw(), crossing.pitch());
		prediction = new Prediction(
				endpoint, destination, PortalTransform.between(endpoint.frame(), destination.frame()),
				committed, predicted);
		// The preview is shown before the request is sent, and the transaction is marked as
		// requested at the same tick.
		callbacks.preview(predicted);
		callbacks.send(new CrossingRequestPayload(
				lastSequence, endpoint.id(), start.position(), targetPosition,
				start.velocity(), start.yaw(), start.pitch()));
		transaction.request(nowTick);
		return true;
	}

	/** Applies a server crossing result; results the transaction does not accept are ignored. */
	public boolean accept(CrossingResult result, long nowTick, Callbacks callbacks) {
		// This branch runs before offer, so a matching not-ready result never reaches the
		// transaction.
		if (transaction != null && result != null && result.sequence() == transaction.sequence()
				&& result.status() == CrossingResult.Status.NOT_READY && !transaction.isTerminal()) {
			// A not-ready rejection restores the player's source state and drops the transaction,
			// so a later frame can predict again.
			if (committed != null) {
				callbacks.cancel(committed);
				lastObserved = committed;
			}
			transaction = null;
			predicted = null;
			prediction = null;
			return true;
		}
		// Results that offer refuses leave all state untouched.
		if (transaction == null || !transaction.offer(result, nowTick)) {
			return false;
		}
		// Confirmation needs a transferred status plus both position and velocity; a transfer
		// missing either falls through to the cancel branch.
		if (result.status() == CrossingResult.Status.TRANSFERRED && predicted != null
				&& result.position().isPresent() && result.velocity().isPresent()) {
			State authoritative = new State(predicted.dimension(), result.position().get(),
					result.velocity().get(), result.yaw(), result.pitch());
			callbacks.confirm(authoritative);
			lastObserved = authoritative;
		} else if (committed != null) {
			// A server cancellation may carry a corrected source state.  If it omits that
			// correction, fall back to the locally committed source state.
			State sourceCorrection = result.position().isPresent() && result.velocity().isPresent()
					? new State(committed.dimension(), result.position().get(),
							result.velocity().get(), result.yaw(), result.pitch())
					: committed;
			callbacks.cancel(sourceCorrection);
			lastObserved = sourceCorrection;
		}
		// The transaction field stays set after a reply and remains readable through
		// transaction(); only the prediction is cleared.
		prediction = null;
		predicted = null;
		return true;
	}

	/** Cancels the prediction once the transaction expires without a server reply. */
	public boolean tick(long nowTick, Callbacks callbacks) {
		// Rollback uses the committed source state; the transaction field is not cleared here.
		if (transaction != null && transaction.expire(nowTick) && committed != null) {
			callbacks.cancel(committed);
			lastObserved = committed;
			prediction = null;
			predicted = null;
			return true;
		}
		return false;
	}

	public void reset() {
		transaction = null;
		committed = null;
		predicted = null;
		lastObserved = null;
		prediction = null;
		lastSequence = -1;
	}

	public CrossingTransaction transaction() {
		return transaction;
	}

	/** The predicted destination state, if a prediction is active. */
	public Optional<State> predictedState() {
		return Optional.ofNullable(predicted);
	}

	/** The active prediction with its source and destination, if any. */
	public Optional<Prediction> activePrediction() {
		return Optional.ofNullable(prediction);
	}

	/**
	 * Fraction of the observed step at which the source frame was crossed.
	 */
	private record ObservedPair(PortalEndpoint source, PortalEndpoint destination, double fraction) {}
}
