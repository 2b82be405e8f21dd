/*
 * Moves the local player into the destination client world as soon as its eye point crosses a
 * linked portal, then reconciles that prediction with the server. onFrame tests the segment
 * between the previous and current eye positions against open portals. cross validates the landing
 * spot, moves the player, records a Pending and sends a SeamlessCrossPayload. Server replies
 * arrive through adoptRespawn, then adoptPosition and acknowledgement. onResult handles refusals
 * and expireIfStale handles silence, and either can walk the player back from a saved snapshot.
 * All state is static: phase steps through IDLE, AWAITING_RESPAWN and AWAITING_POSITION, with at
 * most one crossing queued behind the pending one.
 */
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

/** Places the player in the destination world before the server has answered. */
public final class PortalSeamless {
    /**
     * Greatest distance, in blocks, at which a server position still counts as the arrival this
     * client predicted; adoptPosition treats anything farther as a different teleport and clears
     * all crossing state.
     */
    private static final double ARRIVAL_MATCH = 0.001;
    /**
     * How long a pending crossing may wait for a server answer before expireIfStale abandons it,
     * measured with the wall clock from Pending.startedMillis.
     */
    private static final long ANSWER_TIMEOUT_MILLIS = 4_000L;

    /**
     * Every position, rotation, head, body and bob field that the crossing overwrites, including
     * the previous-frame values used for interpolation, captured before the move so walkBack can
     * restore the player exactly.
     */
    private record Snapshot(Vec3 position, double xo, double yo, double zo, double xOld,
                            double yOld, double zOld, Vec3 velocity, float yRot,
                            float yRotO, float xRot, float xRotO, float yHeadRot,
                            float yHeadRotO, float yBodyRot, float yBodyRotO,
                            float yBob, float yBobO, float xBob, float xBobO) {

        static Snapshot of(LocalPlayer player) {
            return new Snapshot(player.position(), player.xo, player.yo, player.zo, player.xOld,
                    player.yOld, player.zOld, player.getDeltaMovement(), player.getYRot(),
                    player.yRotO, player.getXRot(), player.xRotO, player.yHeadRot,
                    player.yHeadRotO, player.yBodyRot, player.yBodyRotO, player.yBob,
                    player.yBobO, player.xBob, player.xBobO);
        }

        /**
         * Called only after the player is back in the origin level; position goes through setPos
         * while the previous-frame fields are assigned directly.
         */
        void restore(LocalPlayer player) {
            player.setPos(position);
            player.xo = xo; player.yo = yo; player.zo = zo;
            player.xOld = xOld; player.yOld = yOld; player.zOld = zOld;
            player.setDeltaMovement(velocity);
            player.setYRot(yRot); player.yRotO = yRotO;
            player.setXRot(xRot); player.xRotO = xRotO;
            player.yHeadRot = yHeadRot; player.yHeadRotO = yHeadRotO;
            player.yBodyRot = yBodyRot; player.yBodyRotO = yBodyRotO;
            player.yBob = yBob; player.yBobO = yBobO;
            player.xBob = xBob; player.xBobO = xBobO;
        }
    }

    /**
     * One crossing the client has already performed: the sequence sent to the server, the
     * dimensions left and entered, the mapped feet position and rotation the server is expected to
     * confirm, the snapshot for undoing it, and its start time for the timeout.
     */
    private record Pending(int sequence, Identifier sourcePortal, ResourceKey<Level> from,
                           ResourceKey<Level> to, Vec3 arrival, float yaw, float pitch,
                           Snapshot before, long startedMillis) {}

    /**
     * Position and rotation to report instead of the server's values in the next teleport
     * acknowledgement.
     */
    private record Acknowledgement(Vec3 position, float yaw, float pitch) {}
    /**
     * IDLE accepts new crossings; AWAITING_RESPAWN waits for the server's dimension change;
     * AWAITING_POSITION waits for the matching position packet.
     */
    private enum Phase { IDLE, AWAITING_RESPAWN, AWAITING_POSITION }

    private static Phase phase = Phase.IDLE;
    private static Pending pending;
    /**
     * Holds at most one crossing, a return through the partner portal made while the first is
     * unanswered; cross and onFrame both refuse further crossings while it is non-empty.
     */
    private static final Deque<Pending> queued = new ArrayDeque<>();
    private static Acknowledgement acknowledgement;
    /**
     * Pre-incremented in cross, so the first crossing sends sequence 1.
     */
    private static int sequence;
    /**
     * Start of the swept segment, taken from the previous frame; set to null whenever continuity
     * breaks so that no segment spans a jump.
     */
    private static Vec3d lastEye;
    private static ClientLevel lastEyeLevel;
    private static int crossings;
    private static int refusals;

    private PortalSeamless() {}

    public static String describe() {
        return "Seamless crossing: " + phase
                + (pending == null ? "" : " seq=" + pending.sequence() + " to "
                + pending.to().identifier() + " queued=" + queued.size())
                + " crossed=" + crossings + " refused=" + refusals;
    }


    /** The world being abandoned while a seamless crossing waits for its position. */
    public static ClientLevel levelLeftBehind() {
        if (phase != Phase.AWAITING_POSITION || pending == null) return null;
        PortalWorldRuntime.Context source = PortalClient.runtime().get(pending.from());
        return source == null ? null : source.level;
    }

    static String traceState() { return phase.name(); }

    /**
     * Runs each frame. With a crossing in flight it checks the timeout first, and it keeps
     * detecting only while one crossing is pending and none is queued, which permits a single
     * return trip. The finally block records this frame's eye point on every path, early returns
     * included.
     */
    public static void onFrame(DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        PortalClient client = PortalClient.instanceOrNull();
        LocalPlayer player = mc.player;
        // Without a client, player, level or connection, tracking is dropped, so the first frame
        // after these return tests no segment.
        if (client == null || player == null || mc.level == null || mc.getConnection() == null) {
            lastEye = null;
            lastEyeLevel = null;
            return;
        }
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Vec3d end = Vec3d.of(player.getEyePosition(partialTick));
        try {
            if (phase != Phase.IDLE) {
                expireIfStale(mc);
                if (pending == null || !queued.isEmpty()) return;
            }
            // Skips meaningless segments: no previous point, a level change since the last frame,
            // a non-finite point, or a step longer than the detector allows, such as a server
            // teleport.
            if (lastEye == null || lastEyeLevel != mc.level || player.level() != mc.level
                    || !end.isFinite()
                    || end.subtract(lastEye).length() > PortalCrossingDetector.maximumPlausibleStep()) return;
            if (player.isPassenger() || player.isVehicle() || player.isSleeping() || player.isDeadOrDying())
                return;
            PortalEndpoint nearest = null;
            double nearestFraction = Double.POSITIVE_INFINITY;
            // Keeps the portal the segment reaches first; with hits at fractions 0.7 and 0.3, the
            // 0.3 portal is crossed.
            for (PortalEndpoint portal : PortalClient.worlds().endpoints()) {
                if (!portal.open() || !portal.isLinked()
                        || !portal.dimension().equals(mc.level.dimension())) continue;
                var hit = PortalCrossingDetector.detect(portal.frame(), lastEye, end, 0.0);
                if (hit.isPresent() && hit.get().segmentFraction() < nearestFraction) {
                    nearestFraction = hit.get().segmentFraction();
                    nearest = portal;
                }
            }
            // After a crossing the end point is re-read on the far side, so the next segment
            // starts there and does not cross back.
            if (nearest != null && cross(mc, client, player, nearest)) {
                end = Vec3d.of(player.getEyePosition(partialTick));
            }
        } finally {
            lastEye = end;
            lastEyeLevel = mc.level;
        }
    }

    /**
     * Returns false without changing anything when a check fails; once the player has moved, it
     * always records a Pending and notifies the server.
     */
    private static boolean cross(Minecraft mc, PortalClient client, LocalPlayer player,
                                 PortalEndpoint source) {
        PortalEndpoint destination =
                PortalClient.worlds().partnerOf(source.id()).orElse(null);
        if (destination == null || !destination.open()) return false;
        boolean overlapping = pending != null;
        // A second crossing is allowed only back into the world the pending one left, and only
        // when nothing is already queued.
        if (overlapping && (!queued.isEmpty() || !destination.dimension().equals(pending.from())))
            return false;
        PortalWorldRuntime runtime = PortalClient.runtime();
        runtime.captureActive();
        PortalWorldRuntime.Context target = runtime.get(destination.dimension());
        PortalWorldRuntime.Context origin = runtime.get(mc.level.dimension());
        // Both worlds must be prepared, the destination must be a different level, and the origin
        // must be the level currently shown.
        if (target == null || origin == null || target.level == null
                || target.level == mc.level || origin.level != mc.level) return false;
        PortalTransform transform =
                PortalTransform.between(source.frame(), destination.frame());
        double eye = player.getEyeHeight();
        Vec3d feet = Vec3d.of(player.position());
        // Refuses unless the eye point's signed distance from the source frame is at most 0.05.
        if (source.frame().signedDistance(feet.add(new Vec3d(0, eye, 0))) > 0.05)
            return false;
        Vec3d arrival = SeamlessCrossing.mapFeet(transform, feet, eye);
        if (!arrival.isFinite()) return false;
        // Floor, then shift by 4: x = 17.3 gives chunk 1 and x = -0.5 gives chunk -1.
        int chunkX = Mth.floor(arrival.x()) >> 4;
        int chunkZ = Mth.floor(arrival.z()) >> 4;
        // With load set to false, a chunk the destination has not fully loaded comes back null,
        // and the crossing is refused.
        if (target.level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) == null)
            return false;
        // Moves the current hitbox by the feet offset so the landing spot is checked against the
        // destination's border and blocks.
        AABB box = player.getBoundingBox().move(arrival.subtract(feet).toMinecraft());
        if (!target.level.getWorldBorder().isWithinBounds(box)
                || !target.level.noBlockCollision(player, box)) return false;
        // Taken before anything moves; the payload carries these unmapped values together with the
        // source-side feet position.
        Snapshot before = Snapshot.of(player);
        Vec3d velocity = Vec3d.of(player.getDeltaMovement());
        float yRot = player.getYRot(), xRot = player.getXRot();
        runtime.promote(target, PortalViewPath.ROOT.append(source.id()));
        // The player leaves the origin, is mapped, and is added to the destination; only then are
        // the runtime and camera switched to it.
        leave(player, origin.level, target.level);
        applyMapped(player, transform, eye);
        target.level.addEntity(player);
        runtime.enterSeamless(target);
        reseedCamera(mc, target.level, player);
        if (origin.readyRevision < 0) origin.readyRevision = 0;
        runtime.touch(origin);
        // Stores the mapped position and rotation that adoptPosition later compares against the
        // server's teleport.
        Pending myPending = new Pending(++sequence, source.id(), origin.level.dimension(),
                target.level.dimension(), player.position(), player.getYRot(),
                player.getXRot(), before, System.currentTimeMillis());
        if (pending == null) {
            pending = myPending;
            phase = Phase.AWAITING_RESPAWN;
        } else {
            queued.addLast(myPending);
        }
        ++crossings;
        PortalCrossingTrace.crossed(origin.level.dimension().identifier() + " -> "
                + target.level.dimension().identifier());
        ClientPacketDistributor.sendToServer(new SeamlessCrossPayload(
                myPending.sequence(), source.id(), feet, (float) eye, velocity, yRot,
                xRot));
        return true;
    }

    /**
     * Shared by cross and walkBack. Removes the player from oldLevel as a dimension change,
     * revives it and points it at newLevel; callers then add it to newLevel themselves.
     */
    private static void leave(LocalPlayer player, ClientLevel oldLevel, ClientLevel newLevel) {
        oldLevel.removeEntity(player.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
        player.revive();
        player.setLevel(newLevel);
    }

    /** Resets the camera's attribute probe on the new level and marks the lightmap for update. */
    private static void reseedCamera(Minecraft mc, ClientLevel level, LocalPlayer player) {
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null) return;
        camera.attributeProbe().reset();
        camera.attributeProbe().tick(level, player.getEyePosition(
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        mc.gameRenderer.lightmapRenderStateExtractor.needsUpdate = true;
    }

    /**
     * Computes the yaw and pitch changes before any rotation is altered. It then maps the current,
     * xo and xOld positions through the same transform so frame interpolation continues on the far
     * side. The yaw change is added to every yaw-like pair and the pitch change to pitch and xBob,
     * which keeps each previous/current gap unchanged.
     */
    private static void applyMapped(LocalPlayer player, PortalTransform transform, double eye) {
        float rotation = SeamlessCrossing.yawDelta(transform, player.getYRot());
        float pitch = SeamlessCrossing.pitchDelta(transform, player.getYRot(), player.getXRot());
        Vec3d position = SeamlessCrossing.mapFeet(transform, Vec3d.of(player.position()), eye);
        Vec3d old = SeamlessCrossing.mapFeet(transform,
                new Vec3d(player.xo, player.yo, player.zo), eye);
        Vec3d previous = SeamlessCrossing.mapFeet(transform,
                new Vec3d(player.xOld, player.yOld, player.zOld), eye);
        Vec3d velocity = transform.mapVelocity(Vec3d.of(player.getDeltaMovement()));
        player.setPos(position.toMinecraft());
        player.xo = old.x(); player.yo = old.y(); player.zo = old.z();
        player.xOld = previous.x(); player.yOld = previous.y(); player.zOld = previous.z();
        player.setDeltaMovement(velocity.toMinecraft());
        player.setYRot(player.getYRot() + rotation); player.yRotO += rotation;
        player.yHeadRot += rotation; player.yHeadRotO += rotation;
        player.yBodyRot += rotation; player.yBodyRotO += rotation;
        player.yBob += rotation; player.yBobO += rotation;
        player.setXRot(player.getXRot() + pitch); player.xRotO += pitch;
        player.xBob += pitch; player.xBobO += pitch;
    }

    /**
     * Claims the server's respawn for the pending crossing. The player must be in the pending
     * destination or, when a return is queued, in that return's destination. Otherwise, or when
     * the spawn names another dimension, all state is cleared and false is returned.
     */
    public static boolean adoptRespawn(CommonPlayerSpawnInfo spawn) {
        Minecraft mc = Minecraft.getInstance();
        if (phase != Phase.AWAITING_RESPAWN || pending == null) return false;
        LocalPlayer player = mc.player;
        PortalWorldRuntime.Context destination = PortalClient.runtime().get(pending.to());
        boolean current = destination != null && destination.level == mc.level;
        boolean returned = !queued.isEmpty() && mc.level != null
                && queued.peekLast().to().equals(mc.level.dimension());
        if (!spawn.dimension().equals(pending.to()) || player == null || mc.level == null
                || destination == null || (!current && !returned) || player.level() != mc.level) {
            clear();
            return false;
        }
        PortalClient.runtime().adoptNetworkLevel(destination);
        player.setPortalCooldown(spawn.portalCooldown());
        PortalTravel.discardPending();
        phase = Phase.AWAITING_POSITION;
        return true;
    }

    /**
     * A position within ARRIVAL_MATCH of the prediction promotes the queued crossing; any other
     * position clears everything.
     */
    public static boolean adoptPosition(Vec3 absolutePosition) {
        if (phase != Phase.AWAITING_POSITION || pending == null) return false;
        boolean mine = absolutePosition.distanceTo(pending.arrival()) <= ARRIVAL_MATCH;
        // When the player has already gone back through the return portal, the acknowledgement
        // reports the predicted arrival and rotation rather than the player's current place.
        if (mine && !Minecraft.getInstance().level.dimension().equals(pending.to()))
            acknowledgement = new Acknowledgement(pending.arrival(), pending.yaw(), pending.pitch());
        if (mine) nextPending(); else clear();
        return mine;
    }

    /**
     * The override is read and cleared on every call, so it replaces the values of exactly one
     * packet.
     */
    public static ServerboundAcceptTeleportationPacket
            acknowledgement(int id, double x, double y, double z, float yaw, float pitch) {
        Acknowledgement override = acknowledgement;
        acknowledgement = null;
        return override == null ? new ServerboundAcceptTeleportationPacket(
                id, x, y, z, yaw, pitch)
                : new ServerboundAcceptTeleportationPacket(
                id, override.position().x(), override.position().y(), override.position().z(),
                override.yaw(), override.pitch());
    }

    /**
     * Finds the sequence in the pending crossing, then in the queue; unknown sequences return
     * false. TRANSFERRED changes nothing, because respawn and position packets drive progress.
     */
    public static boolean onResult(CrossingResult result) {
        if (result == null) return false;
        Pending answering = pending != null && result.sequence() == pending.sequence() ? pending
                : queued.stream().filter(item -> item.sequence() == result.sequence())
                .findFirst().orElse(null);
        if (answering == null) return false;
        if (result.status() == CrossingResult.Status.TRANSFERRED) return true;
        ++refusals;
        // A refused pending crossing is undone only when no return is queued and no respawn has
        // arrived, since with a queued return the player has already left the destination. A
        // refused queued return is undone alone and leaves the pending crossing in place.
        if (answering == pending) {
            if (queued.isEmpty() && phase == Phase.AWAITING_RESPAWN)
                walkBack(Minecraft.getInstance(), answering);
            clear();
        } else {
            queued.remove(answering);
            walkBack(Minecraft.getInstance(), answering);
        }
        return true;
    }

    /**
     * A crossing started at 10000 ms survives at 13999 and is abandoned at 14000; the walk-back
     * follows the same conditions as a refused pending crossing.
     */
    private static void expireIfStale(Minecraft mc) {
        if (pending == null || System.currentTimeMillis() - pending.startedMillis() < ANSWER_TIMEOUT_MILLIS)
            return;
        MelneVexPortals.LOGGER.warn("Portal crossing {} got no answer; walking back",
                pending.sequence());
        if (queued.isEmpty() && phase == Phase.AWAITING_RESPAWN) walkBack(mc, pending);
        clear();
    }

    /**
     * Does nothing unless the player is still in the rejected crossing's destination. The snapshot
     * is restored between leaving and re-adding, and lastEye is dropped so the next frame does not
     * sweep across the jump.
     */
    private static void walkBack(Minecraft mc, Pending rejected) {
        LocalPlayer player = mc.player;
        PortalWorldRuntime runtime = PortalClient.runtime();
        PortalWorldRuntime.Context origin = runtime.get(rejected.from());
        PortalWorldRuntime.Context destination = runtime.get(rejected.to());
        if (player == null || origin == null || destination == null
                || player.level() != destination.level) return;
        leave(player, destination.level, origin.level);
        rejected.before().restore(player);
        origin.level.addEntity(player);
        runtime.enterSeamless(origin);
        reseedCamera(mc, origin.level, player);
        lastEye = null;
    }

    /**
     * Eye tracking is kept; reset clears that as well.
     */
    private static void clear() {
        phase = Phase.IDLE;
        pending = null;
        queued.clear();
        acknowledgement = null;
    }

    /**
     * The promoted crossing must wait for its own respawn; with nothing queued, the phase returns
     * to IDLE.
     */
    private static void nextPending() {
        pending = queued.pollFirst();
        phase = pending == null ? Phase.IDLE : Phase.AWAITING_RESPAWN;
    }

    public static void reset() {
        clear();
        lastEye = null;
        lastEyeLevel = null;
    }
}
