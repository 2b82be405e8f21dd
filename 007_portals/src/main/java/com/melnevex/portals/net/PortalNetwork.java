package com.melnevex.portals.net;

import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * The wire protocol: registers the portal payloads in both directions and holds the
 * per-player policies that decide what a client may do with them.
 *
 * <p>Crossing requests pass {@link #MAX_CROSSING_REQUESTS_PER_TICK} and a per-player
 * sequence before they reach the crossing logic. The client is not trusted to choose where it
 * goes, to have prepared a destination, or to send too often.
 */
public final class PortalNetwork implements PortalProtocol {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Crossing requests a single player may make in one server tick. */
    public static final int MAX_CROSSING_REQUESTS_PER_TICK = 4;

    private final AtomicInteger generation = new AtomicInteger();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private volatile ViewSink viewSink;
    private volatile CrossingSink crossingSink;

    /** Register every payload with the network registrar. Called from the mod event bus. */
    public void register(RegisterPayloadHandlersEvent event) {
        // The registrar version string must match between client and server, or the connection is
        // refused for these payloads.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(DimensionCatalogSyncPayload.TYPE, DimensionCatalogSyncPayload.STREAM_CODEC);
        registrar.playToClient(PortalLinkSyncPayload.TYPE, PortalLinkSyncPayload.STREAM_CODEC);
        registrar.playToClient(CrossingResultPayload.TYPE, CrossingResultPayload.STREAM_CODEC);
        registrar.playToClient(RemoteDimensionDescriptorPayload.TYPE, RemoteDimensionDescriptorPayload.STREAM_CODEC);
        registrar.playToClient(RemoteWorldPacketPayload.TYPE, RemoteWorldPacketPayload.STREAM_CODEC);
        registrar.playToClient(RemoteWorldReadyPayload.TYPE, RemoteWorldReadyPayload.STREAM_CODEC);
        registrar.playToClient(RemoteWorldEnvironmentPayload.TYPE, RemoteWorldEnvironmentPayload.STREAM_CODEC);
        registrar.playToClient(PortalTravelBeginPayload.TYPE, PortalTravelBeginPayload.STREAM_CODEC);
        registrar.playToClient(SeamlessHandoffPayload.TYPE, SeamlessHandoffPayload.STREAM_CODEC);
        registrar.playToServer(DimensionReadyPayload.TYPE, DimensionReadyPayload.STREAM_CODEC,
            (payload, context) -> {
                // Checked on the network thread so an oversized batch is dropped before any work
                // is queued on the server thread.
                if (!payload.withinLimits()) {
                    LOGGER.debug("Refusing a readiness batch of {} dimensions", payload.dimensions().size());
                    return;
                }
                if (context.player() instanceof ServerPlayer player) {
                    // Session and readiness state are touched only from the server thread, which
                    // is why every handler hands its work to enqueueWork.
                    context.enqueueWork(() -> acceptReadiness(player, payload));
                }
            });
        registrar.playToServer(PortalViewSubscribePayload.TYPE, PortalViewSubscribePayload.STREAM_CODEC,
            (payload, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    context.enqueueWork(() -> acceptViewSubscribe(player, payload));
                }
            });
        registrar.playToServer(RemoteWorldAckPayload.TYPE, RemoteWorldAckPayload.STREAM_CODEC,
            (payload, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    context.enqueueWork(() -> acceptRemoteSnapshotAck(player, payload));
                }
            });
        registrar.playToServer(PortalInteractPayload.TYPE, PortalInteractPayload.STREAM_CODEC,
            (payload, context) -> {
                // Form problems are rejected before the player is resolved, so a malformed
                // interaction never reaches the sink.
                java.util.Optional<String> problem = payload.problem();
                if (problem.isPresent()) {
                    LOGGER.debug("Rejecting portal interaction from {}: {}",
                        context.player().getName().getString(), problem.get());
                    return;
                }
                if (context.player() instanceof ServerPlayer player) {
                    context.enqueueWork(() -> {
                        // Read once into a local because the field is volatile and may be replaced
                        // or cleared between the check and the call.
                        InteractionSink sink = interactionSink;
                        if (sink != null) sink.onPortalInteract(player, payload);
                    });
                }
            });
        registrar.playToServer(CrossingRequestPayload.TYPE, CrossingRequestPayload.STREAM_CODEC,
            (payload, context) -> {
                java.util.Optional<String> problem = payload.problem();
                if (problem.isPresent()) {
                    LOGGER.debug("Rejecting crossing request from {}: {}",
                        context.player().getName().getString(), problem.get());
                    return;
                }
                if (context.player() instanceof ServerPlayer player) {
                    context.enqueueWork(() -> acceptCrossingRequest(player, payload));
                }
            });
        registrar.playToServer(SeamlessCrossPayload.TYPE, SeamlessCrossPayload.STREAM_CODEC,
            (payload, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    context.enqueueWork(() -> {
                        CrossingSink sink = crossingSink;
                        if (sink == null) return;
                        // Shares the crossing-request budget; the sink is told whether it was exceeded.
                        boolean limited = !session(player.getUUID()).rateLimit.allow(player.tickCount);
                        sink.onSeamlessCross(player, payload, limited);
                    });
                }
            });
    }


    /**
     * Volatile so a sink installed on another thread is seen by the queued work on the server
     * thread.
     */
    private volatile InteractionSink interactionSink;

    /** Receives a player's portal interactions. */
    public interface InteractionSink {
        void onPortalInteract(ServerPlayer player, PortalInteractPayload payload);
    }

    /** Receives validated-in-form crossing requests for the engine to judge. */
    public interface CrossingSink {
        /**
         * The destination a portal currently faces. This is server truth; the client only
         * names the portal, never the destination.
         */
        Optional<Identifier> destinationOf(Identifier portal);

        void onCrossingRequest(ServerPlayer player, CrossingRequestPayload payload);

        /**
         * The client reports a seamless crossing. {@code rateLimited} tells whether the
         * player's crossing budget for this tick was already spent.
         */
        default void onSeamlessCross(ServerPlayer player, SeamlessCrossPayload payload, boolean rateLimited) {
        }


        /**
         * Called for each dimension in an accepted readiness claim; {@code ready} answers
         * for every dimension in the claim.
         */
        default void onDimensionReadinessChanged(ServerPlayer player, Identifier dimension, boolean ready) {
        }
    }

    public void setViewSink(ViewSink sink) {
        this.viewSink = sink;
    }


    public void setCrossingSink(CrossingSink sink) {
        this.crossingSink = sink;
    }


    public void setInteractionSink(InteractionSink sink) {
        this.interactionSink = sink;
    }


    @Override
    public int nextGeneration() {
        // Generations start at 1, so a fresh Readiness with sentGeneration 0 never mistakes a real
        // sync for stale.
        return generation.incrementAndGet();
    }

    @Override
    public void syncAll(ServerPlayer player, List<DimensionDefinition> definitions, List<PortalEndpoint> endpoints) {
        // One generation stamps catalog, descriptor and links, so a single readiness claim for
        // that generation covers all three.
        int generation = nextGeneration();
        sendCatalog(player, generation, definitions);
        // The remote descriptor is stamped with the same generation as the catalog.
        sendRemoteDimensions(player, RemoteDimensionDescriptorPayload.from(player.level().getServer(), generation));
        sendPortalLinks(player, generation, endpoints);
    }


    /** The most recently assigned generation. */
    public int currentGeneration() {
        return generation.get();
    }

    @Override
    public void sendCatalog(ServerPlayer player, int generation, List<DimensionDefinition> definitions) {
        if (player == null) return;
        // Marked before the slices go out so a fast acknowledgement for this generation is never
        // judged UNREQUESTED.
        session(player.getUUID()).readiness.markSent(generation);
        // The list is copied before slicing so a caller changing it mid-send cannot split the
        // generation across two contents.
        for (DimensionCatalogSyncPayload slice : DimensionCatalogSyncPayload.slice(generation, List.copyOf(definitions))) {
            send(player, slice);
        }
    }

    @Override
    public void sendPortalLinks(ServerPlayer player, int generation, List<PortalEndpoint> endpoints) {
        if (player == null) return;
        session(player.getUUID()).readiness.markSent(generation);
        for (PortalLinkSyncPayload slice : PortalLinkSyncPayload.slice(generation, List.copyOf(endpoints))) {
            send(player, slice);
        }
    }

    @Override
    public void sendCrossingResult(ServerPlayer player, CrossingResult result) {
        if (player == null || result == null) return;
        send(player, CrossingResultPayload.of(result));
    }


    public void sendSeamlessHandoff(ServerPlayer player, SeamlessHandoffPayload payload) {
        if (player == null || payload == null) return;
        send(player, payload);
    }


    /** Best-effort; dropped if the player is no longer connected. */
    public void sendTravelBegin(ServerPlayer player, PortalTravelBeginPayload payload) {
        send(player, payload);
    }

    @Override
    public void forgetViewer(UUID viewer) {
        // Dropping the session also resets its sequence gates and rate limit; a returning player
        // starts from Integer.MIN_VALUE again.
        if (viewer != null) sessions.remove(viewer);
    }

    /** Whether this player has acknowledged the dimension as ready. */
    public boolean isDimensionReady(UUID player, Identifier dimension) {
        Session session = sessions.get(player);
        return session != null && session.readiness.isReady(dimension);
    }

    public Set<Identifier> acknowledgedDimensions(UUID player) {
        Session session = sessions.get(player);
        // The returned set is a copy, so callers see a snapshot and cannot change the session's
        // state.
        return session == null ? Set.of() : session.readiness.acknowledged();
    }

    public Readiness.Verdict acceptReadiness(ServerPlayer player, DimensionReadyPayload payload) {
        Session session = session(player.getUUID());
        Readiness.Verdict verdict = session.readiness.acknowledge(
            payload.generation(), payload.dimensions(), payload.ready());
        // Only an accepted claim is forwarded, so the sink never hears about stale, unrequested or
        // oversized batches.
        if (verdict != Readiness.Verdict.ACCEPTED) return verdict;

        CrossingSink sink = crossingSink;
        if (sink != null) {
            for (Identifier dimension : payload.dimensions()) {
                sink.onDimensionReadinessChanged(player, dimension, payload.ready());
            }
        }
        return verdict;
    }

    /**
     * Accept a view subscription only if it is well formed and newer than the last one seen
     * from this player. Older or replayed subscriptions are ignored outright.
     */
    public boolean acceptViewSubscribe(ServerPlayer player, PortalViewSubscribePayload payload) {
        if (!payload.withinLimits()) return false;
        Session session = session(player.getUUID());
        // The sequence is consumed before the snapshot revision moves, so a replayed subscription
        // cannot wipe remote snapshot state.
        if (!session.views.accept(payload.sequence())) return false;
        // A higher subscription revision clears sent and ready snapshots, so crossings wait for
        // fresh acknowledgements.
        session.remoteSnapshots.begin(payload.subscriptionRevision());
        ViewSink sink = viewSink;
        // With no sink the subscription still advances the sequence and revision but reports
        // false.
        if (sink == null) return false;
        // The sink always receives a clamped radius, whatever the client sent.
        sink.onViewSubscribe(player, new PortalViewSubscribePayload(
            payload.sequence(), payload.subscriptionRevision(), payload.portals(), payload.clampedRadiusChunks()));
        return true;
    }

    /**
     * Accept a crossing request only if it is well formed, in order, within budget, and
     * aimed at a dimension the client has prepared.
     *
     * <p>An unprepared destination is answered as not ready rather than queued.
     */
    public boolean acceptCrossingRequest(ServerPlayer player, CrossingRequestPayload payload) {
        Session session = session(player.getUUID());
        // A request consumes its sequence whatever the answer.
        if (!session.crossings.accept(payload.sequence())) return false;

        // Over budget answers with a rejection at the client's own position and a zero vector,
        // keeping its yaw and pitch.
        if (!session.rateLimit.allow(player.tickCount)) {
            sendCrossingResult(player, CrossingResult.rejected(
                payload.sequence(), payload.fromPosition(), Vec3d.ZERO, payload.yaw(), payload.pitch()));
            return false;
        }

        CrossingSink sink = crossingSink;
        if (sink == null) {
            sendCrossingResult(player, CrossingResult.ignored(payload.sequence(), payload.yaw(), payload.pitch()));
            return false;
        }

        // The destination comes only from the sink; the payload names a portal and never a target
        // dimension.
        Optional<Identifier> destination = sink.destinationOf(payload.portal());
        if (destination.isEmpty()) {
            sendCrossingResult(player, CrossingResult.ignored(payload.sequence(), payload.yaw(), payload.pitch()));
            return false;
        }

        // Both the catalog generation and the current subscription's snapshot must be acknowledged
        // for this destination.
        if (!session.readiness.isReady(destination.get())
            || !session.remoteSnapshots.isReady(destination.get())) {
            sendCrossingResult(player, CrossingResult.notReady(payload.sequence(), payload.portal(), payload.yaw(), payload.pitch()));
            return false;
        }

        sink.onCrossingRequest(player, payload);
        return true;
    }

    private Session session(UUID player) {
        // Creates a session on first touch, unlike the lookups that use sessions.get and answer
        // false or empty for unknown players.
        return sessions.computeIfAbsent(player, ignored -> new Session());
    }

    public void sendRemoteDimensions(ServerPlayer player, RemoteDimensionDescriptorPayload payload) {
        if (player == null || payload == null) return;
        // Record the generation as sent before the descriptor goes out.
        session(player.getUUID()).readiness.markSent(payload.generation());
        send(player, payload);
    }

    public void sendRemotePacket(ServerPlayer player, RemoteWorldPacketPayload payload) {
        send(player, payload);
    }

    public void sendRemoteReady(ServerPlayer player, RemoteWorldReadyPayload payload) {
        send(player, payload);
    }

    public void sendRemoteEnvironment(ServerPlayer player, RemoteWorldEnvironmentPayload payload) {
        send(player, payload);
    }

    public boolean markRemoteSnapshotSent(UUID player, Identifier dimension, int revision) {
        Session session = sessions.get(player);
        return session != null && session.remoteSnapshots.markSent(dimension, revision);
    }

    public boolean acceptRemoteSnapshotAck(ServerPlayer player, RemoteWorldAckPayload payload) {
        // Uses get rather than session(), so an acknowledgement from a player with no session
        // creates nothing.
        Session session = sessions.get(player.getUUID());
        return session != null && session.remoteSnapshots.acknowledge(
            payload.dimension().identifier(), payload.revision());
    }

    public boolean isRemoteSnapshotReady(UUID player, Identifier dimension) {
        Session session = sessions.get(player);
        return session != null && session.remoteSnapshots.isReady(dimension);
    }

    public int currentSnapshotRevision(UUID player) {
        Session session = sessions.get(player);
        // Integer.MIN_VALUE means no session, matching the initial revision of a new
        // RemoteSnapshots.
        return session == null ? Integer.MIN_VALUE : session.remoteSnapshots.revision();
    }

    public boolean revokeRemoteSnapshot(UUID player, Identifier dimension, int revision) {
        Session session = sessions.get(player);
        return session != null && session.remoteSnapshots.revoke(dimension, revision);
    }

    public void clearSessions() {
        sessions.clear();
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Both the disconnect flag and a null connection are checked, and a send that still fails
        // is only logged at debug.
        if (player == null || player.hasDisconnected()) return;
        // The connection may already be gone.
        ServerGamePacketListenerImpl connection = player.connection;
        if (connection == null) return;
        try {
            connection.send(payload);
        } catch (RuntimeException exception) {
            // The player went away mid-send; the packet is dropped.
            LOGGER.debug("Dropping {} for a player that is no longer connected", payload.type().id(), exception);
        }
    }

    /** Where validated view subscriptions are delivered. */
    public interface ViewSink {
        void onViewSubscribe(ServerPlayer player, PortalViewSubscribePayload payload);
    }

    /** Per-player state for policies that must survive across packets. */
    private static final class Session {
        private final Readiness readiness = new Readiness();
        private final SequenceGate views = new SequenceGate();
        private final SequenceGate crossings = new SequenceGate();
        private final RateLimit rateLimit = new RateLimit(MAX_CROSSING_REQUESTS_PER_TICK);
        private final RemoteSnapshots remoteSnapshots = new RemoteSnapshots();
    }

    /**
     * Tracks which dimensions a client has acknowledged as ready.
     *
     * <p>A claim is only believed if it is for a generation the server actually sent and is
     * not older than anything already believed.
     */
    public static final class Readiness {
        public enum Verdict { ACCEPTED, OUT_OF_LIMITS, UNREQUESTED, STALE }

        /**
         * A concurrent set because acknowledged() and isReady may be called off the server thread.
         */
        private final Set<Identifier> acknowledged = ConcurrentHashMap.newKeySet();
        private volatile int sentGeneration;
        private volatile int acknowledgedGeneration;

        /** Record that authoritative state for {@code generation} has been sent. */
        public void markSent(int generation) {
            // Only a strictly newer generation clears acknowledgements; resending the same
            // generation keeps them.
            if (generation > sentGeneration) {
                sentGeneration = generation;
                // A new generation supersedes everything: readiness must be re-established.
                acknowledged.clear();
            }
        }

        public Verdict acknowledge(int generation, List<Identifier> dimensions, boolean ready) {
            // An empty batch or one over 256 dimensions is refused before any generation check.
            if (dimensions.isEmpty() || dimensions.size() > 256) {
                return Verdict.OUT_OF_LIMITS;
            }
            // Example: with generation 5 sent, a claim for 6 is UNREQUESTED and a claim for 4 is
            // STALE; only 5 is accepted.
            if (generation > sentGeneration) return Verdict.UNREQUESTED;
            if (generation < sentGeneration || generation < acknowledgedGeneration) return Verdict.STALE;

            acknowledgedGeneration = generation;
            // A not-ready claim removes the named dimensions, so a client can withdraw readiness
            // under the same generation.
            if (ready) acknowledged.addAll(dimensions);
            else acknowledged.removeAll(dimensions);
            return Verdict.ACCEPTED;
        }

        public boolean isReady(Identifier dimension) {
            return dimension != null && acknowledged.contains(dimension);
        }

        public Set<Identifier> acknowledged() {
            return Set.copyOf(acknowledged);
        }

        public int sentGeneration() {
            return sentGeneration;
        }

        public int acknowledgedGeneration() {
            return acknowledgedGeneration;
        }
    }

    /**
     * Remote snapshot readiness, scoped to both the destination and the subscription
     * revision that authorized it.
     */
    public static final class RemoteSnapshots {
        /**
         * Starting at Integer.MIN_VALUE lets any first revision, including 0, be begun.
         */
        private int revision = Integer.MIN_VALUE;
        private final Set<Identifier> sent = ConcurrentHashMap.newKeySet();
        private final Set<Identifier> ready = ConcurrentHashMap.newKeySet();

        public void begin(int revision) {
            if (revision > this.revision) {
                this.revision = revision;
                sent.clear();
                ready.clear();
            }
        }

        public boolean markSent(Identifier dimension, int revision) {
            // Only the current revision records a send, and a second send for the same dimension
            // returns false.
            return dimension != null && revision == this.revision && sent.add(dimension);
        }

        public boolean acknowledge(Identifier dimension, int revision) {
            // A dimension becomes ready only after a send under the same revision, so
            // acknowledgements ahead of a send are ignored.
            return dimension != null && revision == this.revision
                && sent.contains(dimension) && ready.add(dimension);
        }

        public boolean isReady(Identifier dimension) {
            return dimension != null && ready.contains(dimension);
        }

        public boolean revoke(Identifier dimension, int revision) {
            if (dimension == null || revision != this.revision) return false;
            boolean changed = sent.remove(dimension);
            // Both sets are cleared regardless of which held the dimension; true if either
            // changed.
            return ready.remove(dimension) || changed;
        }

        public int revision() {
            return revision;
        }
    }

    /** Rejects duplicate and out-of-order sequence numbers. */
    public static final class SequenceGate {
        /**
         * Starting at Integer.MIN_VALUE means the first sequence is accepted unless it is
         * Integer.MIN_VALUE itself.
         */
        private int last = Integer.MIN_VALUE;

        public boolean accept(int sequence) {
            // Equal sequences count as duplicates; example: after 7, a second 7 and a 6 both fail
            // and 8 passes.
            if (sequence <= last) return false;
            last = sequence;
            return true;
        }

        public int lastAccepted() {
            return last;
        }
    }

    /** A fixed per-tick budget. */
    public static final class RateLimit {
        private final int perTick;
        private int tick = Integer.MIN_VALUE;
        private int used;

        public RateLimit(int perTick) {
            // A budget below one is raised to one, so the limiter never blocks everything.
            this.perTick = Math.max(1, perTick);
        }

        public boolean allow(int tick) {
            // The counter resets on any tick change, including a tick number going backwards.
            if (tick != this.tick) {
                this.tick = tick;
                used = 0;
            }
            if (used >= perTick) return false;
            used++;
            return true;
        }

        public int used() {
            return used;
        }
    }
}
