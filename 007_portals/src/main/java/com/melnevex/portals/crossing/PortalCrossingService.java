/*
 * Watches each entity's movement every server tick against the registry of doorway endpoints and
 * teleports whatever passes through an open, linked doorway to its partner, refusing and pushing
 * back when the destination is not ready, obstructed or disallowed. Non-player entities are moved
 * by the tick loop through observeAndCross, carrying their passengers along. Players are normally
 * moved by onSeamlessCross when their client reports a crossing, while a tick-detected player
 * crossing is parked in legacyDue and carried out by legacyCross only after a grace delay. Client
 * requests arriving through onCrossingRequest wait as pending entries in the shared
 * CrossingRuntimeState, which also holds last observed positions, recent results and re-entry
 * blocks; completion, rejection and expiry paths answer those entries with CrossingResult
 * messages. The server reference must be set by onServerStarted or a tick before any network
 * callback does anything, and reset clears it again.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.net.CrossingRequestPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.PortalTravelBeginPayload;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.SeamlessCrossing;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.RemoteWorldStreamer;
import com.melnevex.portals.stream.SeamlessChunkHandoff;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Decides on the server when anything steps through a doorway and carries out
 * the move when it is allowed.
 *
 * <p>The crossing rules themselves are checked by {@link CrossingValidator};
 * this class decides <i>when</i> to ask and applies the move only if the
 * verdict accepts it.
 *
 * <h2>Detection</h2>
 *
 * Every tick it compares each entity's previous and current position in levels
 * that contain doorways, and reports a crossing when that path passes through
 * an open doorway.
 *
 * <h2>Players and other entities</h2>
 *
 * <b>Other entities</b> cross in the tick their path passes through a doorway.
 * <b>Players</b> normally cross through a seamless request from their client;
 * a detected crossing without such a request is held for a grace period and
 * then carried out as a legacy crossing.
 *
 * <h2>Refusals</h2>
 *
 * If a crossing is refused the entity is put back before the doorway. A player
 * with a pending request is told; other entities are not.
 */
public final class PortalCrossingService implements PortalNetwork.CrossingSink {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final RuntimeDimensionManager dimensions;
    private final PortalNetwork network;
    /**
     * May be null, in which case seamless crossings skip the chunk handoff entirely.
     */
    private final RemoteWorldStreamer streamer;
    /**
     * Holds per-entity observations, pending client requests, recent completed crossings and
     * re-entry blocks; swept at the end of every tick.
     */
    private final CrossingRuntimeState state = new CrossingRuntimeState();
    /**
     * Null before start and after reset; every network callback returns early or empty while it is
     * null.
     */
    private MinecraftServer server;

    public PortalCrossingService(RuntimeDimensionManager dimensions, PortalNetwork network) {
        // No streamer is passed, so seamless crossings run without capturing a chunk handoff.
        this(dimensions, network, null);
    }

    public PortalCrossingService(RuntimeDimensionManager dimensions, PortalNetwork network, RemoteWorldStreamer streamer) {
        this.dimensions = Objects.requireNonNull(dimensions, "dimensions");
        this.network = Objects.requireNonNull(network, "network");
        this.streamer = streamer;
        // Registering here means client packets reach this service from construction on, even
        // before the server has started.
        this.network.setCrossingSink(this);
    }

    public void onServerStarted(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Observations from an earlier run would otherwise pair with new positions and produce
        // false crossing segments.
        state.clear();
    }

    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer running = event.getServer();
        // Refreshing the field each tick keeps the network callbacks working against the server
        // that is actually running.
        server = running;
        long tick = running.getTickCount();
        // computeIfAbsent creates the world data on first access, so a registry is always returned
        // here.
        PortalRegistry portals = running.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        // With no doorways nothing can be detected, but pending requests must still expire and the
        // state must still be swept.
        if (portals.isEmpty()) {
            rejectExpiredPlayerRequests(running, tick);
            state.sweep(tick);
            return;
        }

        // The levels are copied first so the loop is not iterating the live collection while
        // crossings load destination levels.
        List<ServerLevel> levels = new ArrayList<>();
        running.getAllLevels().forEach(levels::add);
        for (ServerLevel level : levels) {
            List<PortalEndpoint> levelPortals = portals.in(level.dimension());
            if (levelPortals.isEmpty()) {
                continue;
            }
            List<Entity> entities = new ArrayList<>();
            // Entities are copied because a crossing teleports entities out of this level while
            // the loop is still running.
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                observeAndCross(running, portals, levelPortals, level, entity, tick);
            }
        }

        // Expiry runs after detection so a request that a crossing answered during this tick is
        // not also rejected.
        rejectExpiredPlayerRequests(running, tick);
        state.sweep(tick);
    }

    public void onPlayerLoggedOut(ServerPlayer player) {
        if (player != null) {
            // legacyDue lives outside the runtime state, so it has to be cleared separately from
            // forget.
            state.forget(player.getUUID());
            legacyDue.remove(player.getUUID());
        }
    }

    public void onPlayerLoggedIn(ServerPlayer player) {
        MinecraftServer running = server;
        if (running != null && player != null) {
            // Seeding the observation with the login position means the first tick sees no
            // movement instead of comparing against a position from before logout.
            state.replaceObservation(player.getUUID(), player.level().dimension(), Vec3d.of(player.position()), running.getTickCount());
        }
    }

    public void reset() {
        // With the server cleared, every sink callback becomes a no-op until the next start or
        // tick.
        server = null;
        state.clear();
        legacyDue.clear();
    }

    // --- PortalNetwork.CrossingSink ----------------------------------------

    @Override
    public Optional<Identifier> destinationOf(Identifier portalId) {
        MinecraftServer running = server;
        if (running == null || portalId == null) {
            return Optional.empty();
        }
        PortalRegistry portals = running.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        // Resolves only when both the named endpoint and its partner are open; a closed partner
        // gives an empty result just like an unknown id.
        return portals.get(portalId)
                .filter(PortalEndpoint::open)
                .flatMap(endpoint -> portals.partnerOf(endpoint.id()))
                .filter(PortalEndpoint::open)
                .map(endpoint -> endpoint.dimension().identifier());
    }

    @Override
    public void onCrossingRequest(ServerPlayer player, CrossingRequestPayload payload) {
        MinecraftServer running = server;
        if (running == null || player == null || payload == null) {
            return;
        }
        long tick = running.getTickCount();
        // If this player already completed a crossing through this doorway recently, for example
        // because the tick loop moved them before the request arrived, the recorded arrival is
        // sent back instead of queuing a request.
        Optional<CrossingRuntimeState.Recent> recent = state.recent(player.getUUID(), payload.portal(), tick);
        if (recent.isPresent()) {
            CrossingRuntimeState.Recent result = recent.get();
            network.sendCrossingResult(player, CrossingResult.transferred(
                    payload.sequence(), payload.portal(), result.position(), result.velocity(), result.yaw(), result.pitch()));
            return;
        }
        PortalRegistry portals = running.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        Optional<PortalEndpoint> named = portals.get(payload.portal());
        // Requests naming an unknown doorway, or one in a different dimension from the player, are
        // refused at once.
        if (named.isEmpty() || !named.get().dimension().equals(player.level().dimension())) {
            reject(player, payload.sequence());
            return;
        }
        // The pending request is answered later by completePlayerCrossing, by rejectPendingPlayer,
        // or by rejectExpiredPlayerRequests once six ticks have passed.
        state.request(player.getUUID(), payload.sequence(), payload.portal(), tick);
    }

    // --- Detection ----------------------------------------------------------

    private void observeAndCross(MinecraftServer server, PortalRegistry portals, List<PortalEndpoint> levelPortals,
                                 ServerLevel level, Entity entity, long tick) {
        // Passengers are never tested on their own; they travel with the root entity and are
        // handled in the passenger loop after its teleport.
        if (entity.isRemoved() || !entity.isAlive() || entity.isPassenger()) {
            return;
        }
        UUID id = entity.getUUID();
        Vec3d current = Vec3d.of(entity.position());
        // observe records the current position and returns the previous observation, which becomes
        // the start of this tick's movement segment.
        Optional<CrossingRuntimeState.Observation> previous = state.observe(id, level.dimension(), current, tick);
        if (entity instanceof ServerPlayer player) {
            observePlayer(server, portals, levelPortals, level, player, previous, current, tick);
            return;
        }
        // For an entity with no earlier observation, its position at the start of the tick stands
        // in as the segment start, so an entity seen for the first time while already moving can
        // still be detected.
        if (previous.isEmpty()) {
            Vec3d tickStart = Vec3d.of(entity.oldPosition());
            if (!tickStart.equals(current)) {
                previous = Optional.of(new CrossingRuntimeState.Observation(level.dimension(), tickStart, tick));
            }
        }
        // A previous observation in another dimension means the entity has just arrived, and a
        // segment spanning two dimensions has no meaning.
        if (previous.isEmpty() || !previous.get().dimension().equals(level.dimension())) {
            return;
        }
        Vec3d from = previous.get().position();
        if (from.equals(current)) {
            return;
        }
        // Runs before the segment test: if part of the bounding box already pokes through a
        // doorway into an obstructed or unready destination, the entity is pushed back to from.
        if (blockedWhileStraddling(server, portals, levelPortals, entity, from, tick)) {
            return;
        }

        // Among the open doorways not blocked for this entity, the hit with the smallest segment
        // fraction wins, so the first doorway along the path is used; a path hitting A at 0.7 and
        // B at 0.2 crosses B.
        Optional<Candidate> candidate = levelPortals.stream()
                .filter(PortalEndpoint::open)
                .filter(endpoint -> !state.isBlocked(id, endpoint.id(), tick))
                .map(endpoint -> PortalCrossingDetector.detect(endpoint.frame(), from, current)
                        .map(hit -> new Candidate(endpoint, hit.segmentFraction())))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(Candidate::fraction));
        if (candidate.isEmpty()) {
            return;
        }

        PortalEndpoint source = candidate.get().endpoint();
        // If the partner is missing or closed, only pending requests are refused; the entity keeps
        // its position.
        Optional<PortalEndpoint> destination = portals.partnerOf(source.id()).filter(PortalEndpoint::open);
        if (destination.isEmpty()) {
            rejectPending(entity, source.id());
            return;
        }
        PortalEndpoint target = destination.get();
        // The destination level may be loaded on demand; if it cannot be loaded, the crossing is
        // refused.
        Optional<ServerLevel> destinationLevel = dimensions.ensureLoaded(server, target.dimension().identifier());
        if (destinationLevel.isEmpty()) {
            rejectPending(entity, source.id());
            return;
        }
        ServerLevel targetLevel = destinationLevel.get();
        // One unready player anywhere in the stack, root or passenger, holds back the whole stack.
        if (hasUnreadyPlayer(entity, target.dimension().identifier())) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }

        Vec3d velocity = Vec3d.of(entity.getDeltaMovement());
        // The attempt carries the path, velocity, view angles and spectator flag; the validator
        // accepts or refuses it and plans the arrival, using canArrive as its collision test.
        CrossingValidator.Attempt attempt = new CrossingValidator.Attempt(
                Optional.of(source), from, current, velocity, entity.getYRot(), entity.getXRot(), hasSpectator(entity));
        CrossingValidator.Verdict verdict = CrossingValidator.validate(attempt, portals,
                arrival -> canArrive(entity, targetLevel, arrival));
        // Vanilla's canTeleport is checked only after the validator, and either refusal puts the
        // entity back before the doorway.
        if (!verdict.accepted() || !entity.canTeleport(level, targetLevel)) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }

        CrossingPlanner.Plan plan = verdict.requirePlan();
        // The travel-begin messages go out before the teleport so affected players learn the
        // destination before they are moved.
        announceTravel(entity, source, target, tick);
        TeleportTransition transition = new TeleportTransition(targetLevel, plan.position().toMinecraft(),
                plan.velocity().toMinecraft(), plan.yaw(), plan.pitch(), TeleportTransition.PLACE_PORTAL_TICKET);
        Entity moved = entity.teleport(transition);
        // A null result means vanilla did not move the entity, which is treated like any other
        // refusal.
        if (moved == null) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }
        // The five-tick cooldown keeps vanilla portal handling from acting on the entity right
        // after arrival.
        moved.setPortalCooldown(5);
        // Blocking the destination doorway stops the arriving entity from being detected crossing
        // straight back through it.
        state.blockReentry(moved.getUUID(), target.id(), tick);
        // The new observation is the arrival point in the target dimension, so next tick's segment
        // starts there and not from the old world.
        state.replaceObservation(moved.getUUID(), targetLevel.dimension(), plan.position(), tick);
        completePlayerCrossing(moved, source.id(), tick);
        // skip(1) drops the root itself; each passenger gets the same cooldown and block, is
        // observed at its own position, and any pending request it has is answered.
        moved.getSelfAndPassengers().skip(1L).forEach(passenger -> {
            passenger.setPortalCooldown(5);
            state.blockReentry(passenger.getUUID(), target.id(), tick);
            state.replaceObservation(passenger.getUUID(), targetLevel.dimension(), Vec3d.of(passenger.position()), tick);
            completePlayerCrossing(passenger, source.id(), tick);
        });
        // Listeners (mobs following a traveller) hear of the crossing once it is complete.
        PortalCrossing.fire(moved, source, target);
    }

    /** A legacy crossing a player is owed through a doorway once the given tick is reached. */
    private record LegacyDue(Identifier portal, ResourceKey<Level> dimension, long tick) {}

    /** Players owed a legacy crossing, waiting for their grace delay. */
    private final Map<UUID, LegacyDue> legacyDue = new HashMap<>();

    /** Ticks a detected player crossing waits before it is carried out as a legacy crossing. */
    static final long LEGACY_GRACE_TICKS = 10;

    // --- Seamless crossings --------------------------------------------------

    @Override
    public void onSeamlessCross(ServerPlayer player, SeamlessCrossPayload payload, boolean rateLimited) {
        MinecraftServer running = server;
        if (running == null || player == null || payload == null) {
            return;
        }
        long tick = running.getTickCount();
        PortalRegistry portals = running.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        // Nulls rather than Optionals let the checks below share one problem variable; each check
        // runs only while no problem is set, so source and target are non-null wherever they are
        // dereferenced.
        PortalEndpoint source = portals.get(payload.portal()).filter(PortalEndpoint::open).orElse(null);
        PortalEndpoint target = source == null ? null : portals.partnerOf(source.id()).filter(PortalEndpoint::open).orElse(null);

        // A problem already carried by the payload takes precedence over every server-side check.
        Optional<String> problem = payload.problem();
        if (problem.isEmpty() && rateLimited) {
            problem = Optional.of("too many crossings this tick");
        }
        if (problem.isEmpty() && (source == null || target == null)) {
            problem = Optional.of("doorway " + payload.portal() + " is not open and linked");
        }
        if (problem.isEmpty() && !source.dimension().equals(player.level().dimension())) {
            problem = Optional.of("doorway is in " + source.dimension().identifier()
                    + ", player is in " + player.level().dimension().identifier());
        }
        // Only a lone, living player crosses this way; a rider or a carrier is refused here.
        if (problem.isEmpty() && (player.isPassenger() || player.isVehicle() || !player.isAlive() || player.isRemoved())) {
            problem = Optional.of("player is riding, carrying, dead or removed");
        }
        // The player's client must have acknowledged the destination dimension.
        if (problem.isEmpty() && !network.isDimensionReady(player.getUUID(), target.dimension().identifier())) {
            problem = Optional.of("destination " + target.dimension().identifier() + " not acknowledged");
        }
        if (problem.isEmpty()) {
            // Compares the server's view of the player with the reported position, eye height,
            // bounding-box height and speed against the source frame.
            problem = SeamlessCrossing.problem(source.frame(), Vec3d.of(player.position()),
                    payload.position(), payload.eyeHeight(), player.getBbHeight(), payload.velocity().length());
        }

        ServerLevel targetLevel = null;
        if (problem.isEmpty()) {
            // Loading is attempted only after the cheaper checks pass, and vanilla's canTeleport
            // is consulted last.
            targetLevel = dimensions.ensureLoaded(running, target.dimension().identifier()).orElse(null);
            if (targetLevel == null) {
                problem = Optional.of("destination level could not be loaded");
            } else if (!player.canTeleport(player.level(), targetLevel)) {
                problem = Optional.of("player may not teleport there");
            }
        }

        // The transform is built only when every check so far has passed, so a null transform and
        // a present problem always go together here.
        PortalTransform transform = problem.isEmpty()
                ? PortalTransform.between(source.frame(), target.frame()) : null;
        Vec3d arrival = transform == null ? null
                : SeamlessCrossing.mapFeet(transform, payload.position(), payload.eyeHeight());
        // The arrival is the reported feet position mapped through the transform, and it must fit
        // in the target level without collisions.
        if (problem.isEmpty() && !canArrive(player, targetLevel, arrival)) {
            problem = Optional.of("arrival " + arrival + " is obstructed");
        }

        if (problem.isPresent()) {
            rejectSeamless(player, payload, source, problem.get());
            return;
        }

        // Velocity and view angles are carried through the same transform, so the player keeps
        // moving and looking the same way relative to the doorway.
        Vec3d velocity = transform.mapVelocity(payload.velocity());
        float yaw = payload.yaw() + SeamlessCrossing.yawDelta(transform, payload.yaw());
        float pitch = payload.pitch() + SeamlessCrossing.pitchDelta(transform, payload.yaw(), payload.pitch());

        // Capture the chunk handoff around the transfer when streaming is enabled.
        SeamlessChunkHandoff.Capture handoff =
                streamer == null ? null
                        : streamer.beginHandoff(player, target.dimension());
        Entity moved = null;
        try {
            moved = transferPlayer(player, targetLevel, source, target, arrival,
                    velocity, yaw, pitch, tick, false);
        } finally {
            if (handoff != null) {
                // Read the registry again now that the transfer has run.
                PortalRegistry current = running
                        .getDataStorage()
                        .computeIfAbsent(PortalWorldData.TYPE)
                        .portals();
                SeamlessHandoffPayload changed =
                        streamer.finishHandoff(handoff, player, payload.sequence(),
                                source.dimension(), target.dimension(), target.id(), current,
                                moved != null);
                // A handoff message is sent only when finishHandoff returns one.
                if (changed != null) {
                    network.sendSeamlessHandoff(player, changed);
                }
            }
        }
        // The chunk handoff has already been finished by this point, even for a refused transfer.
        if (moved == null) {
            rejectSeamless(player, payload, source, "vanilla refused the transfer");
            return;
        }
        // The result reports the planned arrival and mapped view, not the player's position read
        // back after the teleport.
        network.sendCrossingResult(player, CrossingResult.transferred(
                payload.sequence(), source.id(), arrival, velocity, yaw, pitch));
    }

    private void rejectSeamless(ServerPlayer player, SeamlessCrossPayload payload,
                                PortalEndpoint source, String reason) {
        // Logged only at debug level; the client learns of the refusal from the result message
        // alone.
        LOGGER.debug("Refusing {}'s crossing through {}: {}", player.getName().getString(), payload.portal(), reason);
        // Built from the player's current feet and eye height, so the position the client is told
        // matches where restoreBeforePortal puts them.
        Vec3d safe = inFrontOf(source, Vec3d.of(player.position()), player.getEyeHeight());
        network.sendCrossingResult(player, CrossingResult.rejected(
                payload.sequence(), safe, Vec3d.ZERO, player.getYRot(), player.getXRot()));
        restoreBeforePortal(player, safe);
    }

    /**
     * Where a refused player should be left.
     *
     * <p>If the eye is already far enough in front of the source doorway the
     * feet are left untouched; otherwise they are pushed back along the
     * doorway's normal until the eye is in front of it.
     */
    private Vec3d inFrontOf(PortalEndpoint source, Vec3d feet, double eyeHeight) {
        // With no source doorway, for example when it was unknown or closed, the feet are returned
        // as they are.
        if (source == null || source.dimension() == null) {
            return feet;
        }
        Vec3d eye = feet.add(new Vec3d(0.0, eyeHeight, 0.0));
        // A positive signed distance means the eye is on the side the normal points to.
        double depth = source.frame().signedDistance(eye);
        double wanted = 0.35;
        // The offset along the normal is wanted minus depth, so a depth of 0.1 moves the feet 0.25
        // and a depth of -0.2 moves them 0.55.
        return depth >= wanted ? feet : feet.add(source.frame().normal().scale(wanted - depth));
    }

    private void observePlayer(MinecraftServer server, PortalRegistry portals, List<PortalEndpoint> levelPortals,
                               ServerLevel level, ServerPlayer player, Optional<CrossingRuntimeState.Observation> previous,
                               Vec3d current, long tick) {
        UUID id = player.getUUID();
        // While a legacy crossing is owed, the player is not tested against any doorway again; the
        // entry alone decides what happens.
        LegacyDue due = legacyDue.get(id);
        if (due != null) {
            if (!due.dimension().equals(level.dimension())) {
                // They left before the grace ended; there is nothing to recover.
                legacyDue.remove(id);
                return;
            }
            // Wait out the grace. A seamless crossing that succeeds first
            // removes this entry.
            if (tick >= due.tick()) {
                legacyDue.remove(id);
                portals.get(due.portal()).filter(PortalEndpoint::open).ifPresent(source ->
                        legacyCross(server, portals, player, source, current, tick));
            }
            return;
        }
        // Without a previous observation in this same level there is no segment to test.
        if (previous.isEmpty() || !previous.get().dimension().equals(level.dimension())) {
            return;
        }
        // Riding or carrying players never start a legacy crossing here.
        if (player.isPassenger() || player.isVehicle()) {
            return;
        }
        Vec3d from = previous.get().position();
        if (from.equals(current)) {
            return;
        }
        // Unlike the nearest-hit choice for other entities, the first open, unblocked doorway in
        // list order that the segment hits is the one remembered.
        for (PortalEndpoint endpoint : levelPortals) {
            if (!endpoint.open() || state.isBlocked(id, endpoint.id(), tick)) {
                continue;
            }
            if (PortalCrossingDetector.detect(endpoint.frame(), from, current).isPresent()) {
                // Remember it rather than deciding now: a seamless crossing
                // from the client during the grace supersedes this.
                legacyDue.put(id, new LegacyDue(endpoint.id(), level.dimension(), tick + 10));
                return;
            }
        }
    }

    private void legacyCross(MinecraftServer server, PortalRegistry portals, ServerPlayer player,
                             PortalEndpoint source, Vec3d current, long tick) {
        double eyeHeight = player.getEyeHeight();
        // The eye, not the feet, is expressed in the doorway's local frame, where z measures depth
        // through it.
        Vec3d local = source.frame().localOf(current.add(new Vec3d(0.0, eyeHeight, 0.0)));
        // Finished the crossing or left the opening: nothing to do.
        if (local.z() > 0.0 || local.z() < -4.0 || !PortalFrame.insideAperture(local, 0.1)) {
            return;
        }
        PortalEndpoint target = portals.partnerOf(source.id()).filter(PortalEndpoint::open).orElse(null);
        // An unlinked doorway, or a player whose client is not ready, drops the crossing without
        // moving the player.
        if (target == null || hasUnreadyPlayer(player, target.dimension().identifier())) {
            return;
        }
        ServerLevel targetLevel = dimensions.ensureLoaded(server, target.dimension().identifier()).orElse(null);
        if (targetLevel == null || !player.canTeleport(player.level(), targetLevel)) {
            return;
        }
        PortalTransform transform = PortalTransform.between(source.frame(), target.frame());
        // The arrival maps the current feet, so any movement during the grace delay is carried
        // over.
        Vec3d arrival = SeamlessCrossing.mapFeet(transform, current, eyeHeight);
        if (!canArrive(player, targetLevel, arrival)) {
            // Do not leave them half inside the doorway; return them to the
            // face they came from.
            restoreBeforePortal(player, inFrontOf(source, current, eyeHeight));
            return;
        }
        float yaw = player.getYRot() + SeamlessCrossing.yawDelta(transform, player.getYRot());
        float pitch = player.getXRot() + SeamlessCrossing.pitchDelta(transform, player.getYRot(), player.getXRot());
        // announce is true here, so travel-begin messages are sent on this path, while the
        // seamless path skips them.
        transferPlayer(player, targetLevel, source, target, arrival,
                transform.mapVelocity(Vec3d.of(player.getDeltaMovement())), yaw, pitch, tick, true);
    }

    /**
     * Moves the player across and records where they are.
     *
     * <p>Re-entry through the destination doorway is blocked at once, and any
     * legacy crossing still owed to the player is dropped.
     */
    private Entity transferPlayer(ServerPlayer player, ServerLevel targetLevel, PortalEndpoint source,
                                  PortalEndpoint target, Vec3d arrival, Vec3d velocity, float yaw, float pitch,
                                  long tick, boolean announce) {
        if (announce) {
            announceTravel(player, source, target, tick);
        }
        // The same vanilla teleport as the entity path, with velocity and view already mapped by
        // the caller.
        Entity moved = player.teleport(new TeleportTransition(targetLevel, arrival.toMinecraft(),
                velocity.toMinecraft(), yaw, pitch, TeleportTransition.PLACE_PORTAL_TICKET));
        if (moved == null) {
            return null;
        }
        moved.setPortalCooldown(5);
        state.blockReentry(moved.getUUID(), target.id(), tick);
        state.replaceObservation(moved.getUUID(), targetLevel.dimension(), arrival, tick);
        // Removing the owed legacy crossing is what lets a successful seamless crossing supersede
        // a pending one.
        legacyDue.remove(moved.getUUID());
        // Players moved through this method fire the crossing event here, while other entities
        // fire it at the end of observeAndCross.
        PortalCrossing.fire(moved, source, target);
        return moved;
    }

    /**
     * Returns true after the first doorway that blocks: the entity has then been pushed back to
     * safePosition and its pending requests refused.
     */
    private boolean blockedWhileStraddling(MinecraftServer server, PortalRegistry portals,
                                           List<PortalEndpoint> levelPortals, Entity entity, Vec3d safePosition, long tick) {
        for (PortalEndpoint source : levelPortals) {
            if (!source.open() || state.isBlocked(entity.getUUID(), source.id(), tick)) {
                continue;
            }
            Optional<PortalEndpoint> target = portals.partnerOf(source.id()).filter(PortalEndpoint::open);
            if (target.isEmpty()) {
                continue;
            }
            // The slice is the part of the bounding box that would already be on the destination
            // side; an empty slice means the box does not reach through this doorway.
            Optional<AABB> slice = CrossingStraddle.destinationSlice(
                    source.frame(), target.get().frame(), entity.getBoundingBox());
            if (slice.isEmpty()) {
                continue;
            }
            Optional<ServerLevel> destination = dimensions.ensureLoaded(server, target.get().dimension().identifier());
            // The slice is tested like a full arrival in the destination level: border, blocks and
            // entities, plus an unloaded level or an unready player in the stack.
            boolean blocked = destination.isEmpty()
                    || hasUnreadyPlayer(entity, target.get().dimension().identifier())
                    || !destination.get().getWorldBorder().isWithinBounds(slice.get())
                    || !destination.get().noBlockCollision(entity, slice.get())
                    || !destination.get().noEntityCollision(entity, slice.get());
            if (blocked) {
                restoreBeforePortal(entity, safePosition);
                rejectPending(entity, source.id());
                return true;
            }
        }
        return false;
    }

    private boolean hasUnreadyPlayer(Entity root, Identifier destination) {
        // The root is checked first, then each passenger that is a player.
        if (root instanceof ServerPlayer player && !isReadyForCrossing(player, destination)) {
            return true;
        }
        return root.getSelfAndPassengers().skip(1).filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast)
                .anyMatch(player -> !isReadyForCrossing(player, destination));
    }

    private boolean isReadyForCrossing(ServerPlayer player, Identifier destination) {
        // Ready means the client has acknowledged the destination dimension and also holds a
        // remote snapshot of it.
        return network.isDimensionReady(player.getUUID(), destination)
                && network.isRemoteSnapshotReady(player.getUUID(), destination);
    }

    private boolean hasSpectator(Entity root) {
        if (root instanceof ServerPlayer player && player.isSpectator()) {
            return true;
        }
        // A spectator anywhere in the stack makes the attempt count as having one.
        return root.getSelfAndPassengers().skip(1).filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast)
                .anyMatch(Player::isSpectator);
    }

    private void completePlayerCrossing(Entity entity, Identifier source, long tick) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Position and velocity are read after the teleport, so the recorded result is where
        // vanilla actually placed the player.
        Vec3d position = Vec3d.of(player.position());
        Vec3d velocity = Vec3d.of(player.getDeltaMovement());
        CrossingRuntimeState.Recent recent = new CrossingRuntimeState.Recent(
                source, position, velocity, player.getYRot(), player.getXRot(), tick);
        // The recent record lets a request that arrives late be answered from here by
        // onCrossingRequest.
        state.completed(player.getUUID(), recent);
        // Only a pending request naming the same source doorway is answered, echoing its sequence
        // number.
        state.pending(player.getUUID(), tick)
                .filter(pending -> pending.portal().equals(source))
                .ifPresent(pending -> {
                    network.sendCrossingResult(player, CrossingResult.transferred(
                            pending.sequence(), source, position, velocity, player.getYRot(), player.getXRot()));
                    state.clearPending(player.getUUID());
                });
    }

    private void announceTravel(Entity root, PortalEndpoint source, PortalEndpoint target, long tick) {
        announceTravelFor(root, source, target, tick);
        root.getSelfAndPassengers().skip(1).forEach(passenger -> announceTravelFor(passenger, source, target, tick));
    }

    private void announceTravelFor(Entity entity, PortalEndpoint source, PortalEndpoint target, long tick) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // -1 marks travel that no pending client request for this doorway asked for.
        int sequence = state.pending(player.getUUID(), tick)
                .filter(pending -> pending.portal().equals(source.id()))
                .map(CrossingRuntimeState.Pending::sequence)
                .orElse(-1);
        network.sendTravelBegin(player, new PortalTravelBeginPayload(
                sequence, source.id(), target.id(), target.dimension(), network.currentSnapshotRevision(player.getUUID())));
    }

    private boolean canArrive(Entity entity, ServerLevel destination, Vec3d arrival) {
        // The current bounding box is shifted by the offset; an entity at (0, 64, 0) arriving at
        // (10, 70, -2) has its box moved by (10, 6, -2).
        Vec3d offset = arrival.subtract(Vec3d.of(entity.position()));
        AABB bounds = entity.getBoundingBox().move(offset.toMinecraft());
        return destination.getWorldBorder().isWithinBounds(bounds)
                && destination.noBlockCollision(entity, bounds)
                && destination.noEntityCollision(entity, bounds);
    }

    private void restoreBeforePortal(Entity entity, Vec3d position) {
        // Zeroing velocity keeps the entity from drifting straight back into the doorway after
        // being placed.
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof ServerPlayer player) {
            // Players are moved through their connection so their client receives the new
            // position; other entities are placed directly.
            player.connection.teleport(position.x(), position.y(), position.z(), player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(position.x(), position.y(), position.z());
        }
    }

    private void rejectPending(Entity entity, Identifier portal) {
        // Pending lookups need the current tick, so nothing is refused while no server is set.
        if (server == null) {
            return;
        }
        rejectPendingPlayer(entity, portal);
        entity.getSelfAndPassengers().skip(1).forEach(passenger -> rejectPendingPlayer(passenger, portal));
    }

    private void rejectPendingPlayer(Entity entity, Identifier portal) {
        if (!(entity instanceof ServerPlayer player) || server == null) {
            return;
        }
        // Only a request for the same doorway is refused and cleared; a request for another
        // doorway stays pending.
        state.pending(player.getUUID(), server.getTickCount())
                .filter(pending -> pending.portal().equals(portal))
                .ifPresent(pending -> {
                    reject(player, pending.sequence());
                    state.clearPending(player.getUUID());
                });
    }

    private void rejectExpiredPlayerRequests(MinecraftServer server, long tick) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            state.pending(player.getUUID(), tick).ifPresent(pending -> {
                // Requests still pending after six ticks are rejected.
                if (tick - pending.tick() >= 6) {
                    reject(player, pending.sequence());
                    state.clearPending(player.getUUID());
                    // A legacy crossing owed through the same doorway is dropped too, so an
                    // expired request is not later carried out anyway.
                    legacyDue.computeIfPresent(player.getUUID(),
                            (id, due) -> due.portal().equals(pending.portal()) ? null : due);
                }
            });
        }
    }

    private void reject(ServerPlayer player, int sequence) {
        // Reports the player's current position and velocity without moving them.
        network.sendCrossingResult(player, CrossingResult.rejected(
                sequence, Vec3d.of(player.position()), Vec3d.of(player.getDeltaMovement()), player.getYRot(), player.getXRot()));
    }

    /**
     * fraction is where along the movement segment the doorway was hit, used to pick the earliest
     * hit.
     */
    private record Candidate(PortalEndpoint endpoint, double fraction) {}
}
