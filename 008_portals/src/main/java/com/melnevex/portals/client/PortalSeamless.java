package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.SeamlessCrossing;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client side of the local player's seamless portal crossing: notices the eye passing a portal, maps
 * the player through it right away, announces the crossing to the server and then waits for the
 * server's answer. A refused crossing is walked back; an unanswered one expires and is walked back.
 */
public final class PortalSeamless {
	/** How long an unanswered announcement is trusted before it is walked back. */
	private static final long ANSWER_TIMEOUT_MILLIS = 4_000L;

	/**
	 * Distance in blocks within which a position handshake is taken as the answer to the pending
	 * arrival.
	 */
	private static final double ARRIVAL_MATCH = 1.0e-3;

	private enum Phase {IDLE, AWAITING_RESPAWN, AWAITING_POSITION}

	/** Everything the local player's movement state holds, captured before the mapping is applied. */
	private record Snapshot(Vec3 position, double xo, double yo, double zo, double xOld, double yOld, double zOld,
							Vec3 velocity, float yRot, float yRotO, float xRot, float xRotO,
							float yHeadRot, float yHeadRotO, float yBodyRot, float yBodyRotO,
							float yBob, float yBobO, float xBob, float xBobO) {
		static Snapshot of(LocalPlayer player) {
			return new Snapshot(player.position(), player.xo, player.yo, player.zo,
					player.xOld, player.yOld, player.zOld, player.getDeltaMovement(),
					player.getYRot(), player.yRotO, player.getXRot(), player.xRotO,
					player.yHeadRot, player.yHeadRotO, player.yBodyRot, player.yBodyRotO,
					player.yBob, player.yBobO, player.xBob, player.xBobO);
		}

		void restore(LocalPlayer player) {
			player.setPos(this.position);
			player.xo = this.xo;
			player.yo = this.yo;
			player.zo = this.zo;
			player.xOld = this.xOld;
			player.yOld = this.yOld;
			player.zOld = this.zOld;
			player.setDeltaMovement(this.velocity);
			player.setYRot(this.yRot);
			player.yRotO = this.yRotO;
			player.setXRot(this.xRot);
			player.xRotO = this.xRotO;
			player.yHeadRot = this.yHeadRot;
			player.yHeadRotO = this.yHeadRotO;
			player.yBodyRot = this.yBodyRot;
			player.yBodyRotO = this.yBodyRotO;
			player.yBob = this.yBob;
			player.yBobO = this.yBobO;
			player.xBob = this.xBob;
			player.xBobO = this.xBobO;
		}
	}

	private record Pending(int sequence, Identifier sourcePortal, ResourceKey<Level> from,
						   ResourceKey<Level> to, Vec3 arrival, float yaw, float pitch,
						   Snapshot before, long startedMillis, boolean sameWorld) {
	}

	private record Acknowledgement(Vec3 position, float yaw, float pitch) {
	}

	private static Phase phase = Phase.IDLE;
	private static Pending pending;
	private static final Deque<Pending> queued = new ArrayDeque<>();
	private static Acknowledgement acknowledgement;
	private static int sequence;

	/** The eye at the end of the last frame processed — the segment a crossing is detected over. */
	private static Vec3d lastEye;
	private static ClientLevel lastEyeLevel;

	private static int crossings, refusals;

	private PortalSeamless() {
	}

	/** A diagnostic line: the phase, what waits, and the crossing and refusal counts. */
	public static String describe() {
		return "Seamless crossing: " + phase
				+ (pending == null ? "" : " seq=" + pending.sequence()
				+ " to " + pending.to().identifier() + " queued=" + queued.size())
				+ " crossed=" + crossings + " refused=" + refusals;
	}

	/**
	 * The level the player stepped out of during a cross-world crossing that is waiting for its
	 * position handshake, or {@code null} if there is none.
	 */
	public static ClientLevel levelLeftBehind() {
		if (phase != Phase.AWAITING_POSITION || pending == null || pending.sameWorld()) {
			return null;
		}
		PortalWorldRuntime.Context context = PortalClient.runtime().get(pending.from());
		return context == null ? null : context.level;
	}

	/** The pending-crossing phase, for trace snapshots. */
	static String traceState() {
		return phase.name();
	}

	/**
	 * Watches the local eye's movement since the last frame against every open, linked portal of the
	 * current dimension and crosses through the first one it passes. Called once per frame.
	 */
	public static void onFrame(DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		PortalClient client = PortalClient.instanceOrNull();
		LocalPlayer player = mc.player;
		if (client == null || player == null || mc.level == null || mc.getConnection() == null) {
			lastEye = null;
			lastEyeLevel = null;
			return;
		}
		float partial = delta.getGameTimeDeltaPartialTick(false);
		Vec3d eye = Vec3d.of(player.getEyePosition(partial));
		try {
			if (phase != Phase.IDLE) {
				expireIfStale(mc);
				// With a crossing waiting behind the pending one, no further crossing is detected
				// until the queue drains.
				if (pending == null || !queued.isEmpty()) {
					return;
				}
			}

			// A level change or an implausibly long step is a teleport, not a walk through a portal.
			if (lastEye == null || lastEyeLevel != mc.level || player.level() != mc.level
					|| !eye.isFinite() || eye.subtract(lastEye).length()
					> PortalCrossingDetector.maximumPlausibleStep()) {
				return;
			}
			if (player.isPassenger() || player.isVehicle() || player.isSleeping()
					|| player.isDeadOrDying() || player.isSpectator() || !player.canUsePortal(false)) {
				return;
			}

			PortalEndpoint source = null;
			double first = Double.POSITIVE_INFINITY;
			for (PortalEndpoint candidate : PortalClient.worlds().endpoints()) {
				if (!candidate.open() || !candidate.isLinked()
						|| !candidate.dimension().equals(mc.level.dimension())) {
					continue;
				}
				var hit = PortalCrossingDetector.detect(candidate.frame(), lastEye, eye, 0.0);
				// Of several portals crossed in one frame, the one hit earliest along the eye
				// segment is used.
				if (hit.isPresent() && hit.get().segmentFraction() < first) {
					first = hit.get().segmentFraction();
					source = candidate;
				}
			}
			if (source == null) {
				return;
			}

			if (cross(mc, client, player, source)) {
				// The eye is re-read after the player was moved, so the finally block stores the
				// destination-side eye and the next segment starts there.
				eye = Vec3d.of(player.getEyePosition(partial));
			}
		} finally {
			// The next frame's segment starts from this frame's eye, after any crossing moved it.
			lastEye = eye;
			lastEyeLevel = mc.level;
		}
	}

	private static boolean cross(Minecraft mc, PortalClient client, LocalPlayer player,
								 PortalEndpoint source) {
		PortalEndpoint destination = PortalClient.worlds().partnerOf(source.id()).orElse(null);
		if (destination == null || !destination.open()) {
			return false;
		}
		boolean sameWorld = destination.dimension().equals(mc.level.dimension());
		// While a crossing is in flight, only a cross-world crossing back to the world it left may
		// follow it, and only one may wait behind it.
		if (pending != null && (sameWorld || pending.sameWorld())) {
			return false;
		}
		// A second crossing is allowed only while nothing is queued and only when it returns to
		// the world the pending crossing left.
		if (pending != null && (!queued.isEmpty() || !destination.dimension().equals(pending.from()))) {
			return false;
		}

		PortalWorldRuntime runtime = PortalClient.runtime();
		runtime.captureActive();
		PortalWorldRuntime.Context to = runtime.get(destination.dimension());
		PortalWorldRuntime.Context from = runtime.get(mc.level.dimension());
		// The origin context must be the level shown now, and a cross-world target must be a
		// different level from it.
		if (to == null || from == null || to.level == null || from.level != mc.level
				|| !sameWorld && to.level == mc.level) {
			return false;
		}
		PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());

		double eyeHeight = player.getEyeHeight();
		Vec3d feet = Vec3d.of(player.position());
		// The eye must not be more than a small margin in front of the source plane.
		if (source.frame().signedDistance(feet.add(new Vec3d(0.0, eyeHeight, 0.0))) > 0.05) {
			return false;
		}
		Vec3d arrival = SeamlessCrossing.mapFeet(transform, feet, eyeHeight);
		if (!arrival.isFinite()) {
			return false;
		}
		// The arrival chunk must already be fully loaded on the client.
		int minX = Mth.floor(arrival.x()) >> 4;
		int minZ = Mth.floor(arrival.z()) >> 4;
		if (to.level.getChunkSource().getChunk(minX, minZ, ChunkStatus.FULL, false) == null) {
			return false;
		}

		// The moved bounding box must lie inside the destination world border and collide with no block.
		AABB box = player.getBoundingBox().move(arrival.subtract(feet).toMinecraft());
		if (!to.level.getWorldBorder().isWithinBounds(box)
				|| !to.level.noBlockCollision(player, box)) {
			return false;
		}

		Snapshot before = Snapshot.of(player);
		Vec3d velocity = Vec3d.of(player.getDeltaMovement());
		float yaw = player.getYRot();
		float pitch = player.getXRot();
		// The destination is promoted to the root view before the player moves into it.
		runtime.promote(to, PortalViewPath.ROOT.append(source.id()));
		if (sameWorld) {
			applyMapped(player, transform, eyeHeight);
		} else {
			// Order matters: the player is removed from the old level, mapped, and only then added
			// to the new one at the mapped position.
			leave(player, from.level, to.level);
			applyMapped(player, transform, eyeHeight);
			to.level.addEntity(player);
		}
		runtime.enterSeamless(to);
		PortalViewAreas.becomeMain(to.renderer, to.extractor,
				player.getEyePosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
		reseedCamera(mc, to.level, player);
		if (!sameWorld) {
			// Keep the world left behind alive for a possible walk-back.
			if (from.readyRevision < 0) {
				from.readyRevision = 0;
			}
			runtime.touch(from);
		}

		// The header below reuses this sequence, so the server's answer can be matched to this
		// Pending.
		sequence++;
		Pending crossing = new Pending(sequence, source.id(), from.level.dimension(),
				to.level.dimension(), player.position(), player.getYRot(), player.getXRot(),
				before, System.currentTimeMillis(), sameWorld);
		if (pending == null) {
			pending = crossing;
			// A cross-world crossing needs a respawn before its position handshake; a same-world
			// one goes straight to the position phase.
			phase = sameWorld ? Phase.AWAITING_POSITION : Phase.AWAITING_RESPAWN;
		} else {
			queued.addLast(crossing);
		}
		crossings++;
		PortalCrossingTrace.crossed(from.level.dimension().identifier() + " -> "
				+ to.level.dimension().identifier());

		// The announcement carries the pre-crossing state so the server can map it the same way.
		SeamlessCrossPayload header = new SeamlessCrossPayload(sequence, source.id(), feet,
				(float) eyeHeight, velocity, yaw, pitch);
		ClientPacketDistributor.sendToServer(header);
		return true;
	}

	private static void leave(LocalPlayer player, ClientLevel from, ClientLevel to) {
		from.removeEntity(player.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
		player.revive();
		player.setLevel(to);
	}

	/** Resets the camera's attribute probe at the player's new eye position after a jump. */
	private static void reseedCamera(Minecraft mc, ClientLevel level, LocalPlayer player) {
		Camera camera = mc.gameRenderer.mainCamera();
		if (camera == null) {
			return;
		}
		camera.attributeProbe().reset();
		camera.attributeProbe().tick(level,
				player.getEyePosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
		// The light texture must follow the new eye even if nothing else changed.
		mc.gameRenderer.lightmapRenderStateExtractor.needsUpdate = true;
	}

	/**
	 * Maps the player's positions (current, previous and last walked), velocity and rotations through
	 * the portal transform.
	 */
	private static void applyMapped(LocalPlayer player, PortalTransform transform, double eyeHeight) {
		float yawDelta = SeamlessCrossing.yawDelta(transform, player.getYRot());
		float pitchDelta = SeamlessCrossing.pitchDelta(transform, player.getYRot(), player.getXRot());
		Vec3d current = SeamlessCrossing.mapFeet(transform, Vec3d.of(player.position()), eyeHeight);
		Vec3d previous = SeamlessCrossing.mapFeet(transform, new Vec3d(player.xo, player.yo, player.zo), eyeHeight);
		Vec3d walked = SeamlessCrossing.mapFeet(transform,
				new Vec3d(player.xOld, player.yOld, player.zOld), eyeHeight);
		Vec3d velocity = transform.mapVelocity(Vec3d.of(player.getDeltaMovement()));
		player.setPos(current.toMinecraft());
		player.xo = previous.x();
		player.yo = previous.y();
		player.zo = previous.z();
		player.xOld = walked.x();
		player.yOld = walked.y();
		player.zOld = walked.z();
		player.setDeltaMovement(velocity.toMinecraft());
		player.setYRot(player.getYRot() + yawDelta);
		player.yRotO += yawDelta;
		player.yHeadRot += yawDelta;
		player.yHeadRotO += yawDelta;
		player.yBodyRot += yawDelta;
		player.yBodyRotO += yawDelta;
		player.yBob += yawDelta;
		player.yBobO += yawDelta;
		player.setXRot(player.getXRot() + pitchDelta);
		player.xRotO += pitchDelta;
		player.xBob += pitchDelta;
		player.xBobO += pitchDelta;
	}

	/**
	 * @return whether this respawn belongs to the pending cross-world crossing and was adopted; any
	 * other respawn abandons the pending crossings.
	 */
	public static boolean adoptRespawn(CommonPlayerSpawnInfo spawn) {
		Minecraft mc = Minecraft.getInstance();
		if (phase != Phase.AWAITING_RESPAWN || pending == null) {
			return false;
		}
		LocalPlayer player = mc.player;
		PortalWorldRuntime.Context to = PortalClient.runtime().get(pending.to());
		boolean current = to != null && to.level == mc.level;
		// A queued crossing back may already have returned the player to the present level.
		boolean returned = !queued.isEmpty() && mc.level != null && queued.peekLast().to().equals(mc.level.dimension());
		if (!spawn.dimension().equals(pending.to()) || player == null || mc.level == null || to == null
				|| !current && !returned || player.level() != mc.level) {
			clear();
			return false;
		}
		PortalClient.runtime().adoptNetworkLevel(to);
		player.setPortalCooldown(spawn.portalCooldown());
		PortalTravel.discardPending();
		phase = Phase.AWAITING_POSITION;
		return true;
	}

	/** @return whether this position handshake answers the pending crossing. */
	public static boolean adoptPosition(Vec3 absolutePosition) {
		if (phase != Phase.AWAITING_POSITION || pending == null) {
			return false;
		}
		// A position that does not match the arrival is treated as unrelated to the crossing and
		// drops all pending state.
		boolean ours = absolutePosition.distanceTo(pending.arrival()) <= ARRIVAL_MATCH;
		// If the player is no longer in the crossing's destination, the acknowledgement echoes the arrival.
		if (ours && !Minecraft.getInstance().level.dimension().equals(pending.to())) {
			acknowledgement = new Acknowledgement(pending.arrival(), pending.yaw(), pending.pitch());
		}
		if (ours) {
			nextPending();
		} else {
			// A position we never crossed to: abandon the pending crossings.
			clear();
		}
		return ours;
	}

	/**
	 * The teleport acknowledgement to send: the stored arrival if one is waiting, otherwise the given
	 * position and rotation unchanged.
	 */
	public static ServerboundAcceptTeleportationPacket acknowledgement(int id, double x, double y, double z,
																	   float yaw, float pitch) {
		// Consumed on first use, so only one acknowledgement carries the stored arrival.
		Acknowledgement ack = acknowledgement;
		acknowledgement = null;
		return ack == null ? new ServerboundAcceptTeleportationPacket(id, x, y, z, yaw, pitch)
				: new ServerboundAcceptTeleportationPacket(id, ack.position().x(), ack.position().y(),
				ack.position().z(), ack.yaw(), ack.pitch());
	}

	/**
	 * @param result the server's answer
	 * @return {@code true} if the sequence matched an in-flight crossing
	 */
	public static boolean onResult(CrossingResult result) {
		if (result == null) {
			return false;
		}
		Pending answering = null;
		if (pending != null && result.sequence() == pending.sequence()) {
			answering = pending;
		} else {
			for (Pending queuedCrossing : queued) {
				if (queuedCrossing.sequence() == result.sequence()) {
					answering = queuedCrossing;
					break;
				}
			}
		}
		if (answering == null) {
			return false;
		}
		// An accepted crossing stays pending; it is advanced only when its position handshake
		// arrives in adoptPosition.
		if (result.status() == CrossingResult.Status.TRANSFERRED) {
			return true;
		}
		refusals++;
		if (answering == pending) {
			// Walk back only when nothing was announced behind this crossing.
			if (queued.isEmpty() && (phase == Phase.AWAITING_RESPAWN
					|| answering.sameWorld())) {
				walkBack(Minecraft.getInstance(), answering);
			}
			clear();
		} else {
			// A refused queued crossing is removed alone; the pending one keeps waiting for its
			// own answer.
			queued.remove(answering);
			walkBack(Minecraft.getInstance(), answering);
		}
		return true;
	}

	private static void expireIfStale(Minecraft mc) {
		// Only the head crossing is timed; queued crossings expire with it through clear.
		if (pending != null && System.currentTimeMillis() - pending.startedMillis() >= ANSWER_TIMEOUT_MILLIS) {
			MelneVexPortals.LOGGER.warn("Portal crossing {} got no answer; walking back",
					pending.sequence());
			if (queued.isEmpty() && (phase == Phase.AWAITING_RESPAWN
					|| pending.sameWorld())) {
				walkBack(mc, pending);
			}
			clear();
		}
	}

	private static void walkBack(Minecraft mc, Pending rejected) {
		LocalPlayer player = mc.player;
		PortalWorldRuntime runtime = PortalClient.runtime();
		PortalWorldRuntime.Context from = runtime.get(rejected.from());
		PortalWorldRuntime.Context to = runtime.get(rejected.to());
		// Guards against restoring a snapshot into a level the player is no longer in.
		if (player == null || from == null || to == null || player.level() != to.level) {
			// The player is not in the crossing's destination, so there is nothing to walk back.
			return;
		}
		if (rejected.sameWorld()) {
			// The player never left the world: restoring the snapshot is the whole walk-back.
			rejected.before().restore(player);
			reseedCamera(mc, from.level, player);
			// Cleared so the next frame does not read the jump back as a portal crossing.
			lastEye = null;
			return;
		}
		// Same order as a forward crossing: leave, restore the snapshot position, then add to the
		// origin level.
		leave(player, to.level, from.level);
		rejected.before().restore(player);
		from.level.addEntity(player);
		runtime.enterSeamless(from);
		reseedCamera(mc, from.level, player);
		lastEye = null;
	}

	private static void clear() {
		phase = Phase.IDLE;
		pending = null;
		queued.clear();
		acknowledgement = null;
	}

	private static void nextPending() {
		pending = queued.pollFirst();
		// The next queued crossing inherits the phase its kind needs, and with none left the state
		// returns to idle.
		phase = pending == null ? Phase.IDLE
				: pending.sameWorld() ? Phase.AWAITING_POSITION : Phase.AWAITING_RESPAWN;
	}

	/** Forgets all pending crossings and the last eye position. */
	public static void reset() {
		clear();
		lastEye = null;
		lastEyeLevel = null;
	}
}
