/*
 * Streams chunks, block deltas, world visuals, weather and time, and entities from the far side of
 * nearby open portals to players who asked to view them, while the players themselves stay where
 * they are. onViewSubscribe stores each viewer's requested portals and radius. Each call to tick
 * then turns those requests into views for the subscription manager, forgets and sends chunks,
 * sends environment, updates entity tracks, and drains queued deltas and entity packets, all
 * charged to one shared per-tick budget. Once a dimension is fully sent with nothing still queued,
 * the viewer is told it is ready, and any later loss revokes that. beginHandoff and finishHandoff
 * move already-sent chunks between this remote view and the player's real chunk tracking when the
 * player crosses a portal.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldEnvironmentPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.net.RemoteWorldReadyPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.UpdateInterval;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.slf4j.Logger;

/** Accepts bounded viewer subscriptions and streams the remote world without becoming authoritative. */
public final class RemoteWorldStreamer implements PortalNetwork.ViewSink {
    /**
     * Blocks from the player's eye to a source portal's center beyond which reconcileViewer
     * ignores that portal; it is compared squared, so the limit is 16384.
     */
    public static final double MAX_SOURCE_DISTANCE = 128;
    /**
     * New chunks streamChunks may send per viewer for each subscribed dimension per tick, because
     * the allowance is reset for every dimension; the shared budget can still refuse earlier.
     */
    public static final int INITIAL_CHUNKS_PER_PLAYER_TICK = 8;
    /**
     * Chunks resent on each refresh step; refreshChunks only acts on every
     * FALLBACK_REFRESH_INTERVAL_TICKS-th call per viewer, counted across all of that viewer's
     * complete dimensions.
     */
    public static final int REFRESH_CHUNKS_PER_PLAYER_TICK = 1;
    public static final int FALLBACK_REFRESH_INTERVAL_TICKS = 20;
    /**
     * These four caps build the fresh RemoteStreamBudget made at the start of every tick: packets,
     * encoded bytes, chunks overall, and chunks per player.
     */
    public static final int MAX_PACKETS_PER_TICK = 512;
    public static final int MAX_ENCODED_BYTES_PER_TICK = 8 * 1024 * 1024;
    public static final int MAX_CHUNKS_PER_TICK = 16;
    public static final int MAX_CHUNKS_PER_PLAYER_TICK = 8;
    /**
     * Queue cap for block deltas; at the cap enqueueDelta evicts the oldest delta and invalidates
     * its targets instead of delivering it.
     */
    public static final int MAX_PENDING_DELTAS = 4096;
    /**
     * Per-viewer limits on queued entity packets, by count and by total encoded bytes; going over
     * either makes queueEntity drop that dimension's queue and schedule an entity reset.
     */
    public static final int MAX_PENDING_ENTITY_PACKETS_PER_VIEWER = 2048;
    public static final int MAX_PENDING_ENTITY_BYTES_PER_VIEWER = 16 * 1024 * 1024;
    /**
     * Cap on all views per viewer, direct and recursive; both reconcileViewer and
     * addRecursiveViews stop adding once it is reached.
     */
    public static final int MAX_RECURSIVE_VIEWS = 8;
    /**
     * Deepest nesting addRecursiveViews follows: views at depth 1 come from portals inside the
     * first destination, views at depth 2 from one hop further, and deeper candidates are
     * discarded.
     */
    public static final int MAX_RECURSION_DEPTH = 2;
    /**
     * Block distance from an aperture's center within which a nested portal counts as seen through
     * it; it is compared squared, so 4096.
     */
    public static final double RECURSIVE_PORTAL_RADIUS = 64;

    private static final Logger LOGGER = LogUtils.getLogger();
    private final PortalNetwork network;
    /**
     * Per-player streaming state by UUID; its insertion order is the base order that tick rotates
     * so a different viewer goes first each tick.
     */
    private final Map<UUID, ViewerState> viewers = new LinkedHashMap<>();
    /**
     * One tracked entity per dimension and entity id, shared by every viewer that sees it; each
     * track keeps its own watcher map.
     */
    private final Map<EntityKey, RemoteEntityTrack> entities = new HashMap<>();
    private MinecraftServer server;
    private PortalTicketSink ticketSink;
    private RemoteSubscriptionManager subscriptions;
    /**
     * Advanced once per encoded packet in sendEncoded, so all fragments of one packet carry the
     * same id and different packets never share one.
     */
    private long nextMessageId;
    /**
     * Set only while tick runs; outside it reserve and sendChunk treat the budget as unlimited,
     * which is the case for visuals relayed between ticks.
     */
    private RemoteStreamBudget tickBudget;
    /**
     * Grows by one each tick and is taken modulo the viewer count when rotating.
     */
    private int viewerCursor;
    /**
     * FIFO of chunk deltas waiting for delivery; a delta stays at the head until all its targets
     * got it, so later deltas never overtake it.
     */
    private final Deque<PendingDelta> pendingDeltas = new ArrayDeque<>();

    /**
     * Registers itself as the network's view sink, so subscribe payloads reach onViewSubscribe as
     * soon as the streamer exists.
     */
    public RemoteWorldStreamer(PortalNetwork network) {
        this.network = network;
        network.setViewSink(this);
    }

    /**
     * Only records the request; the work happens on the next tick. A newer revision clears
     * complete, ready and descriptorsSent, so the viewer gets fresh descriptors and must earn
     * readiness again. The sent chunks and fingerprints stay, so chunks the client already has are
     * not resent.
     */
    @Override
    public void onViewSubscribe(ServerPlayer player, PortalViewSubscribePayload payload) {
        if (player == null || player.hasDisconnected()) return;
        // A new state starts at revision -1, so a first payload with any revision of 0 or more
        // counts as newer and resets nothing that exists.
        ViewerState state = viewers.computeIfAbsent(player.getUUID(), ignored -> new ViewerState());
        // Stale revisions and same-revision requests that differ from the stored one are ignored
        // here; a repeat of the same request passes but changes nothing.
        if (!state.accept(payload.subscriptionRevision(), payload.portals(), payload.clampedRadiusChunks())) return;
        boolean revisionChanged = state.revision != payload.subscriptionRevision();
        state.revision = payload.subscriptionRevision();
        state.requestedRadius = payload.clampedRadiusChunks();
        state.requestedPortals.clear();
        state.requestedPortals.addAll(payload.portals());
        if (revisionChanged) {
            state.complete.clear();
            state.ready.clear();
            state.descriptorsSent = false;
        }
    }

    /**
     * Runs once per server tick. The order matters: chunks stream before entities because
     * streamEntities only tracks dimensions already marked complete, and deltas and entity packets
     * drain before finishReady so it can see whether anything is still queued.
     */
    public void tick(MinecraftServer server, PortalRegistry portals) {
        if (server == null || portals == null) return;
        // Rebuilds the subscription manager, ticket sink and delta bridge whenever the server
        // instance differs from the last one.
        ensureServer(server);
        subscriptions.beginTick();
        // A fresh budget each tick; every send below charges it, and whatever it refuses is
        // retried on a later tick.
        tickBudget = new RemoteStreamBudget(
                MAX_PACKETS_PER_TICK,
                MAX_ENCODED_BYTES_PER_TICK,
                MAX_CHUNKS_PER_TICK,
                MAX_CHUNKS_PER_PLAYER_TICK
        );
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) online.put(candidate.getUUID(), candidate);
        // Offline viewers are dropped before streaming; the keys are copied because onPlayerLogout
        // removes entries from viewers.
        for (UUID watcher : new ArrayList<>(viewers.keySet())) {
            if (!online.containsKey(watcher)) onPlayerLogout(watcher);
        }
        // Rotating left by the cursor puts a different viewer first each tick: with viewers A, B,
        // C the first viewer goes A, B, C, A, so no one always gets the leftover budget.
        List<Map.Entry<UUID, ViewerState>> orderedViewers = new ArrayList<>(viewers.entrySet());
        if (!orderedViewers.isEmpty()) Collections.rotate(
                orderedViewers,
                -Math.floorMod(viewerCursor++, orderedViewers.size())
        );
        for (Map.Entry<UUID, ViewerState> entry : orderedViewers) {
            ServerPlayer player = online.get(entry.getKey());
            if (player == null) continue;
            ViewerState state = entry.getValue();
            // Descriptors go out once per revision and before any chunk of that revision, since
            // onViewSubscribe clears the flag when the revision changes.
            if (!state.descriptorsSent) {
                network.sendRemoteDimensions(player, RemoteDimensionDescriptorPayload.from(server, network.nextGeneration()));
                state.descriptorsSent = true;
            }
            // The views are reconciled first so the ledger that streamChunks reads already
            // reflects where the player is now.
            reconcileViewer(player, state, portals);
            streamChunks(player, state);
            streamEnvironment(player);
        }
        streamEntities(online);
        streamDeltas(online);
        drainEntityPackets(online);
        finishReady(online);
        tickBudget = null;
    }

    private void streamEnvironment(ServerPlayer player) {
        // Runs only on ticks whose count is divisible by 20, for each dimension the ledger lists
        // for this viewer, sending game time, rain and thunder.
        if (server.getTickCount() % 20 != 0) return;
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
        for (SubscriptionLedger.ResourceKeyLike dimensionId : subscriptions.dimensionsOf(viewer)) {
            ServerLevel level = server.getLevel(levelKey(dimensionId));
            // A partial tick of 1 reads the current rain and thunder levels, not a value blended
            // with the previous tick.
            if (level != null) network.sendRemoteEnvironment(player, new RemoteWorldEnvironmentPayload(
                    level.dimension(),
                    level.getGameTime(),
                    level.getRainLevel(1),
                    level.getThunderLevel(1)
            ));
        }
    }

    public void onPlayerLogout(ServerPlayer player) {
        if (player != null) onPlayerLogout(player.getUUID());
    }

    /**
     * Drops the viewer from its state, the ledger, every entity track and the network session. No
     * remove-entity packets are queued, since there is no one left to receive them.
     */
    public void onPlayerLogout(UUID playerId) {
        viewers.remove(playerId);
        if (subscriptions != null) subscriptions.onViewerGone(RemoteSubscriptionManager.playerKey(playerId));
        for (RemoteEntityTrack track : entities.values()) track.watchers.remove(playerId);
        network.forgetViewer(playerId);
    }

    /**
     * Tears everything down and uninstalls the delta bridge. ensureServer calls this as well when
     * the server instance changes, and the next tick rebuilds the setup.
     */
    public void onServerStopping() {
        if (subscriptions != null) subscriptions.onServerStopping();
        viewers.clear();
        entities.clear();
        pendingDeltas.clear();
        SeamlessChunkHandoff.clear();
        RemoteChunkDeltaBridge.uninstall(this);
        server = null;
        ticketSink = null;
        subscriptions = null;
        network.clearSessions();
    }

    public int viewerCount() { return viewers.size(); }

    /**
     * Starts a handoff into destination by giving SeamlessChunkHandoff the chunks already sent
     * remotely to this player in that dimension; a player with no state hands over none. For each
     * chunk it adopts, the callback starts debug tracking and fires the chunk-sent event.
     */
    public SeamlessChunkHandoff.Capture beginHandoff(ServerPlayer player, ResourceKey<Level> destination) {
        ViewerState state = viewers.get(player.getUUID());
        Set<Long> held = state == null
                ? Set.of()
                : state.sent.getOrDefault(RemoteSubscriptionManager.keyOf(destination), Set.of());
        return SeamlessChunkHandoff.begin(player.connection.chunkSender, held, adopted -> {
            LevelChunk chunk = (LevelChunk) adopted;
            if (chunk.getLevel() instanceof ServerLevel level) {
                level.debugSynchronizers().startTrackingChunk(player, chunk.getPos());
                EventHooks.fireChunkSent(player, chunk, level);
            }
        });
    }

    /**
     * Completes a handoff after the move was attempted. When moved is false the capture is
     * abandoned and null is returned, so callers must handle null. Otherwise it works out which
     * chunks real tracking adopted, which released chunks stay remote and which are dropped.
     */
    public SeamlessHandoffPayload finishHandoff(
            SeamlessChunkHandoff.Capture capture, ServerPlayer player, int sequence,
            ResourceKey<Level> from, ResourceKey<Level> to, Identifier arrivalPortal,
            PortalRegistry portals, boolean moved
    ) {
        if (!moved) {
            SeamlessChunkHandoff.abandon(capture);
            return null;
        }
        // Only chunks inside the player's real chunk tracking view are kept as adopted.
        Set<Long> adopted = SeamlessChunkHandoff.finish(capture, packedChunk -> player.getChunkTrackingView()
                .contains(ChunkPos.getX(packedChunk), ChunkPos.getZ(packedChunk)));
        Set<Long> released = capture.releasedChunks();
        // Without viewer state or a subscription manager, every released chunk is reported as
        // dropped and none as kept.
        List<Long> kept = List.of();
        List<Long> dropped = List.copyOf(released);
        ViewerState state = viewers.get(player.getUUID());
        if (state != null && subscriptions != null) {
            SubscriptionLedger.ResourceKeyLike enteredKey = RemoteSubscriptionManager.keyOf(to);
            SubscriptionLedger.ResourceKeyLike leftKey = RemoteSubscriptionManager.keyOf(from);
            // Queued deltas for the adopted chunks get their targets fixed now, while this
            // player's sent set still holds them; deltaTargets requires the chunk in sent, so
            // after the removal below this player would no longer be targeted.
            targetQueuedDeltas(to, adopted);
            Set<Long> sentEntered = state.sent.get(enteredKey);
            // Adopted chunks now belong to vanilla tracking, so they leave the remote sent set and
            // lose their fingerprints.
            if (sentEntered != null) sentEntered.removeAll(adopted);
            for (long chunk : adopted) state.chunkFingerprints.remove(new ChunkKey(enteredKey, chunk));
            // Adding the arrival portal and reconciling at once lets the ledger hold the view back
            // into the dimension just left before the split below reads it.
            if (arrivalPortal != null && portals != null) {
                state.requestedPortals.add(arrivalPortal);
                reconcileViewer(player, state, portals);
            }
            Set<Long> wanted = subscriptions.ledger().heldBy(
                    RemoteSubscriptionManager.playerKey(player.getUUID()), leftKey);
            // Released chunks of the left dimension that the ledger still holds are kept as remote
            // chunks and recorded as sent; the rest are dropped.
            SeamlessChunkHandoff.Split split = SeamlessChunkHandoff.split(released, wanted);
            kept = split.kept();
            dropped = split.dropped();
            state.sent.computeIfAbsent(leftKey, ignored -> new LinkedHashSet<>()).addAll(kept);
        }
        return new SeamlessHandoffPayload(sequence, from, to, longs(kept),
                longs(dropped), longs(adopted));
    }

    /**
     * Only deltas without targets in the given dimension and chunk set are resolved; deltas that
     * already have targets keep them.
     */
    private void targetQueuedDeltas(ResourceKey<Level> dimension, Set<Long> chunks) {
        if (chunks.isEmpty() || pendingDeltas.isEmpty()) return;
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) online.put(candidate.getUUID(), candidate);
        for (PendingDelta delta : pendingDeltas) {
            if (delta.targets != null || !delta.dimension.equals(dimension)
                    || !chunks.contains(delta.packedChunk)) continue;
            delta.targets = deltaTargets(delta.dimension, delta.packedChunk, online);
        }
    }

    /**
     * Unboxes the values in the collection's iteration order.
     */
    private static long[] longs(Collection<Long> values) {
        long[] result = new long[values.size()];
        int index = 0;
        for (long value : values) result[index++] = value;
        return result;
    }

    /**
     * Does nothing when the same server is already set up; otherwise an old setup is first torn
     * down through onServerStopping, which also clears all viewers.
     */
    private void ensureServer(MinecraftServer next) {
        if (server == next && subscriptions != null) return;
        if (subscriptions != null) onServerStopping();
        server = next;
        ticketSink = new PortalTicketSink();
        subscriptions = new RemoteSubscriptionManager(new SubscriptionLedger(), ticketSink, RemoteSubscriptionManager.serverLevels(next));
        RemoteChunkDeltaBridge.install(this);
    }

    /**
     * A requested portal becomes a view only if both ends exist and are open, the source is in the
     * player's current dimension, the destination level is loaded, and the source center lies
     * within 128 blocks of the eye. Direct views have depth 0 and their distance from the eye. The
     * resulting list, even when empty, is passed to onSubscribe on every call.
     */
    private void reconcileViewer(ServerPlayer player, ViewerState state, PortalRegistry portals) {
        List<RemoteChunkPlanner.View> valid = new ArrayList<>();
        Vec3d camera = new Vec3d(player.getX(), player.getEyeY(), player.getZ());
        double maxDistanceSquared = MAX_SOURCE_DISTANCE * MAX_SOURCE_DISTANCE;
        for (Identifier portalId : state.requestedPortals) {
            PortalEndpoint source = portals.get(portalId).orElse(null);
            PortalEndpoint destination = portals.partnerOf(portalId).orElse(null);
            if (source != null && destination != null && source.open() && destination.open()
                    && source.dimension().equals(player.level().dimension())
                    && server.getLevel(destination.dimension()) != null
                    && source.center().subtract(camera).lengthSquared() <= maxDistanceSquared) {
                valid.add(new RemoteChunkPlanner.View(
                        portalId, RemoteSubscriptionManager.keyOf(destination.dimension()),
                        destination.frame(), 0, state.requestedRadius,
                        source.center().subtract(camera).length()
                ));
                addRecursiveViews(portals, destination, state.requestedRadius, valid);
            }
            // The cap is checked after each requested portal, so one portal's recursive views can
            // already fill it and end the loop.
            if (valid.size() >= MAX_RECURSIVE_VIEWS) break;
        }
        subscriptions.onSubscribe(RemoteSubscriptionManager.playerKey(player.getUUID()),
                RemoteSubscriptionManager.keyOf(player.level().dimension()), camera, valid);
    }

    /**
     * Breadth-first walk from the first destination through nested open portals within 64 blocks
     * of the current aperture, adding a view for each one whose partner is open and loaded.
     * visited starts with the ids of existing views and stops cycles. The first destination is
     * depth 1 and each hop adds one; candidates deeper than MAX_RECURSION_DEPTH are discarded, so
     * with depth 2 views come from two hops at most.
     */
    private void addRecursiveViews(
            PortalRegistry portals, PortalEndpoint firstDestination,
            int radiusChunks, List<RemoteChunkPlanner.View> views
    ) {
        record Candidate(PortalEndpoint aperture, int depth) {}
        Set<Identifier> visited = new HashSet<>();
        for (RemoteChunkPlanner.View view : views) visited.add(view.portalId());
        Deque<Candidate> queue = new ArrayDeque<>();
        queue.add(new Candidate(firstDestination, 1));
        double radiusSquared = RECURSIVE_PORTAL_RADIUS * RECURSIVE_PORTAL_RADIUS;
        while (!queue.isEmpty() && views.size() < MAX_RECURSIVE_VIEWS) {
            Candidate candidate = queue.removeFirst();
            if (candidate.depth() > MAX_RECURSION_DEPTH) continue;
            // The aperture's own endpoint is skipped. Because visited.add runs before the distance
            // check, a portal is marked visited on first sight even when its distance or its
            // partner then excludes it.
            for (PortalEndpoint nested : portals.in(candidate.aperture().dimension())) {
                if (!nested.open() || nested.id().equals(candidate.aperture().id())
                        || !visited.add(nested.id())
                        || nested.center().subtract(candidate.aperture().center()).lengthSquared()
                        > radiusSquared) continue;
                PortalEndpoint far = portals.partnerOf(nested.id()).orElse(null);
                if (far == null || !far.open() || server.getLevel(far.dimension()) == null) continue;
                views.add(new RemoteChunkPlanner.View(
                        nested.id(), RemoteSubscriptionManager.keyOf(far.dimension()),
                        far.frame(), candidate.depth(), radiusChunks,
                        nested.center().subtract(candidate.aperture().center()).length()
                ));
                if (views.size() >= MAX_RECURSIVE_VIEWS) break;
                queue.addLast(new Candidate(far, candidate.depth() + 1));
            }
        }
    }

    /**
     * Called by the delta bridge for chunk changes, and ignored when no server is set or the level
     * belongs to another server. At the cap the oldest delta is not delivered: its targets lose
     * the chunk from sent, so streamChunks resends the whole chunk instead of leaving them one
     * change short.
     */
    void enqueueDelta(ServerLevel level, long packedChunk, Packet<? super ClientGamePacketListener> packet) {
        if (server == null || level.getServer() != server) return;
        if (pendingDeltas.size() >= MAX_PENDING_DELTAS) {
            invalidateDelta(pendingDeltas.removeFirst());
        }
        pendingDeltas.addLast(new PendingDelta(level.dimension(), packedChunk, packet));
    }

    /**
     * A world visual (particles, level events) in an observed chunk. Unlike a delta it carries no
     * chunk state, so it is sent at once to the viewers already holding the chunk and never queued
     * or resent: a viewer without budget simply misses it.
     */
    void enqueueVisual(ServerLevel level, long packedChunk, Packet<? super ClientGamePacketListener> packet) {
        if (server == null || subscriptions == null || level.getServer() != server) return;
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(level.dimension());
        // The same viewers a delta would reach (see deltaTargets): online, still subscribed to the
        // chunk and already sent it. Only those are looked up among the online players.
        for (Map.Entry<UUID, ViewerState> entry : viewers.entrySet()) {
            ViewerState state = entry.getValue();
            // The sent set is checked first, so the ledger is only consulted for viewers that
            // actually received the chunk.
            if (!state.sent.getOrDefault(dimensionId, Set.of()).contains(packedChunk)
                    || !subscriptions.ledger().heldBy(RemoteSubscriptionManager.playerKey(entry.getKey()), dimensionId)
                    .contains(packedChunk)) continue;
            // Offline viewers resolve to null and are skipped, and the send result is ignored
            // because a visual is never retried.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) sendVanilla(player, level.dimension(), state.revision, packet);
        }
    }

    /**
     * An entity packet the game sent to its own trackers, relayed to the remote viewers of that
     * entity's track (optionally only those {@code plannedFilter} accepts). Entities no viewer
     * tracks are ignored.
     */
    void relayEntityPacket(ServerLevel level, Entity entity, Packet<? super ClientGamePacketListener> packet,
                           Predicate<ServerPlayer> plannedFilter) {
        if (server == null || level.getServer() != server) return;
        RemoteEntityTrack track = entities.get(new EntityKey(level.dimension(), entity.getId()));
        // Only tracks that streamEntities created and that still have watchers relay anything.
        if (track == null || track.watchers.isEmpty()) return;
        track.broadcast(packet, plannedFilter == null ? player -> true : plannedFilter);
    }

    /** The viewers holding this chunk, each with the chunk position it subscribed under. */
    List<RemoteChunkDeltaBridge.Holder> holdersOf(ServerLevel level, long packedChunk) {
        if (subscriptions == null || level == null || level.getServer() != server) return List.of();
        SubscriptionLedger.ResourceKeyLike dimension = RemoteSubscriptionManager.keyOf(level.dimension());
        // Maps subscriber keys back to viewer UUIDs so ledger holdings can be matched to viewers;
        // holdings with no viewer state are left out.
        Map<SubscriptionLedger.SubscriberKey, UUID> byKey = new HashMap<>();
        for (UUID viewerId : viewers.keySet()) byKey.put(RemoteSubscriptionManager.playerKey(viewerId), viewerId);
        List<RemoteChunkDeltaBridge.Holder> out = new ArrayList<>();
        for (SubscriptionLedger.Holding holding : subscriptions.ledger().holdings(dimension, packedChunk)) {
            UUID viewerId = byKey.get(holding.subscriber());
            if (viewerId != null) out.add(new RemoteChunkDeltaBridge.Holder(viewerId, holding.label()));
        }
        return out;
    }

    /**
     * True when any viewer's ledger holding contains the chunk, whether or not it has been sent
     * yet.
     */
    boolean isObserved(ServerLevel level, long packedChunk) {
        if (subscriptions == null || level == null || level.getServer() != server) return false;
        SubscriptionLedger.ResourceKeyLike dimension = RemoteSubscriptionManager.keyOf(level.dimension());
        for (UUID viewerId : viewers.keySet()) {
            if (subscriptions.ledger().heldBy(RemoteSubscriptionManager.playerKey(viewerId), dimension)
                    .contains(packedChunk)) return true;
        }
        return false;
    }

    /**
     * Handles at most the deltas queued at entry, in FIFO order. Targets are resolved on first
     * handling, and offline or stateless viewers are dropped from them. When the budget refuses a
     * viewer, the delta goes back to the head and the pass ends, so no later delta overtakes it;
     * viewers already served were removed from targets and will not receive it twice.
     */
    private void streamDeltas(Map<UUID, ServerPlayer> online) {
        int queued = pendingDeltas.size();
        for (int index = 0; index < queued; index++) {
            PendingDelta delta = pendingDeltas.removeFirst();
            if (delta.targets == null) {
                delta.targets = deltaTargets(delta.dimension, delta.packedChunk, online);
            }
            Iterator<UUID> iterator = delta.targets.iterator();
            while (iterator.hasNext()) {
                UUID viewerId = iterator.next();
                ServerPlayer player = online.get(viewerId);
                ViewerState state = viewers.get(viewerId);
                if (player == null || state == null) {
                    iterator.remove();
                    continue;
                }
                if (sendVanilla(player, delta.dimension, state.revision, delta.packet)) iterator.remove();
                else {
                    pendingDeltas.addFirst(delta);
                    return;
                }
            }
            if (!delta.targets.isEmpty()) {
                pendingDeltas.addFirst(delta);
                return;
            }
        }
    }

    /**
     * Runs for an evicted delta instead of sending it: each target loses the chunk from sent along
     * with its complete and ready marks, and its snapshot is revoked, so streamChunks resends the
     * chunk and readiness must be earned again.
     */
    private void invalidateDelta(PendingDelta delta) {
        Map<UUID, ServerPlayer> online = new HashMap<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) online.put(player.getUUID(), player);
        }
        Set<UUID> targets = delta.targets == null
                ? deltaTargets(delta.dimension, delta.packedChunk, online)
                : delta.targets;
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(delta.dimension);
        for (UUID viewerId : targets) {
            ViewerState state = viewers.get(viewerId);
            if (state == null) continue;
            state.sent.computeIfAbsent(dimensionId, ignored -> new LinkedHashSet<>()).remove(delta.packedChunk);
            state.complete.remove(dimensionId);
            state.ready.remove(dimensionId);
            network.revokeRemoteSnapshot(viewerId, delta.dimension.identifier(), state.revision);
        }
    }

    /**
     * A viewer qualifies only when online, still holding the chunk in the ledger and already sent
     * it. A viewer that has not received the chunk yet will get its live state in the full chunk
     * packet, so it needs no delta.
     */
    private LinkedHashSet<UUID> deltaTargets(
            ResourceKey<Level> dimension, long packedChunk,
            Map<UUID, ServerPlayer> online
    ) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(dimension);
        for (UUID viewerId : viewers.keySet()) {
            if (!online.containsKey(viewerId)) continue;
            SubscriptionLedger.SubscriberKey subscriber = RemoteSubscriptionManager.playerKey(viewerId);
            ViewerState state = viewers.get(viewerId);
            if (subscriptions.ledger().heldBy(subscriber, dimensionId).contains(packedChunk)
                    && state != null && state.sent.getOrDefault(dimensionId, Set.of())
                    .contains(packedChunk)) result.add(viewerId);
        }
        return result;
    }

    /**
     * Covers every dimension the ledger lists plus every dimension with sent chunks, so a
     * dimension dropped from the subscription still gets its chunks forgotten. For each one it
     * forgets chunks no longer held, sends up to eight new ones, and then marks the dimension
     * complete and refreshes, or clears complete and readiness.
     */
    private void streamChunks(ServerPlayer player, ViewerState state) {
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
        Set<SubscriptionLedger.ResourceKeyLike> dimensions = new LinkedHashSet<>(subscriptions.dimensionsOf(viewer));
        dimensions.addAll(state.sent.keySet());
        for (SubscriptionLedger.ResourceKeyLike dimensionId : dimensions) {
            ResourceKey<Level> dimension = levelKey(dimensionId);
            ServerLevel level = server.getLevel(dimension);
            Set<Long> desired = subscriptions.ledger().heldBy(viewer, dimensionId);
            Set<Long> sent = state.sent.computeIfAbsent(dimensionId, ignored -> new LinkedHashSet<>());
            for (long removed : difference(sent, desired)) {
                // A forget the budget refuses leaves the chunk in sent, so it is retried next
                // tick.
                if (sendVanilla(player, dimension, state.revision, new ClientboundForgetLevelChunkPacket(ChunkPos.unpack(removed)))) {
                    sent.remove(removed);
                    state.chunkFingerprints.remove(new ChunkKey(dimensionId, removed));
                }
            }
            // With nothing held, the dimension's sent entry is removed only once every forget has
            // gone through.
            if (desired.isEmpty()) {
                if (sent.isEmpty()) state.sent.remove(dimensionId);
                state.complete.remove(dimensionId);
                invalidateReady(player.getUUID(), state, dimensionId);
                continue;
            }
            if (level == null) continue;
            int allowance = INITIAL_CHUNKS_PER_PLAYER_TICK;
            // Unsent chunks nearest the viewer's doorways into this dimension go first, so the view
            // through a doorway fills in from the doorway outwards. With nothing unsent there is
            // nothing to order, so the doorways are not looked up.
            long[] doorways = sent.containsAll(desired) ? new long[0] : subscriptions.doorwayChunksOf(viewer, dimensionId);
            // Only chunks sendChunk accepts count against the allowance; an unloaded chunk or one
            // the budget refuses is skipped and the loop tries the next.
            for (long packed : StreamOrder.nearestFirst(desired, sent, doorways, desired.size())) {
                if (allowance == 0) break;
                if (sendChunk(player, level, state, packed, true)) {
                    sent.add(packed);
                    allowance--;
                }
            }
            // Complete only when every held chunk was sent; then the periodic refresh runs. Any
            // gap clears complete and revokes readiness.
            if (sent.containsAll(desired)) {
                state.complete.add(dimensionId);
                refreshChunks(player, level, state, desired);
            } else {
                state.complete.remove(dimensionId);
                invalidateReady(player.getUUID(), state, dimensionId);
            }
        }
    }

    /**
     * The revoke is sent only when the dimension was ready, so repeated calls send at most one.
     */
    private void invalidateReady(UUID viewerId, ViewerState state, SubscriptionLedger.ResourceKeyLike dimensionId) {
        if (state.ready.remove(dimensionId)) {
            network.revokeRemoteSnapshot(viewerId, levelKey(dimensionId).identifier(), state.revision);
        }
    }

    /**
     * A complete dimension becomes ready once no queued delta may still target this viewer, no
     * entity packet for it is queued, and every tracked live entity in held chunks lists this
     * viewer. Ready is then sent once, and the snapshot is marked sent until something revokes it.
     */
    private void finishReady(Map<UUID, ServerPlayer> online) {
        for (Map.Entry<UUID, ViewerState> entry : viewers.entrySet()) {
            ServerPlayer player = online.get(entry.getKey());
            if (player == null) continue;
            ViewerState state = entry.getValue();
            for (SubscriptionLedger.ResourceKeyLike dimensionId : state.complete) {
                if (state.ready.contains(dimensionId)
                        || hasPendingDelta(entry.getKey(), dimensionId)
                        || hasPendingEntityPacket(state, dimensionId)
                        || !entitySnapshotComplete(entry.getKey(), dimensionId)) continue;
                state.ready.add(dimensionId);
                ResourceKey<Level> dimension = levelKey(dimensionId);
                network.sendRemoteReady(player, new RemoteWorldReadyPayload(dimension, state.revision));
                network.markRemoteSnapshotSent(player.getUUID(), dimension.identifier(), state.revision);
            }
        }
    }

    private boolean hasPendingDelta(UUID viewerId, SubscriptionLedger.ResourceKeyLike dimension) {
        ResourceKey<Level> key = levelKey(dimension);
        for (PendingDelta delta : pendingDeltas) {
            // A delta without resolved targets counts for every viewer, because its targets are
            // not known yet.
            if (delta.dimension.equals(key) && (delta.targets == null || delta.targets.contains(viewerId))) return true;
        }
        return false;
    }

    private static boolean hasPendingEntityPacket(ViewerState state, SubscriptionLedger.ResourceKeyLike dimension) {
        ResourceKey<Level> key = levelKey(dimension);
        return state.entityPackets.stream().anyMatch(packet -> packet.dimension.equals(key));
    }

    /**
     * Only entities that already have a track are checked; a live one in a held chunk whose track
     * lacks this viewer blocks readiness, and a missing viewer state fails the check.
     */
    private boolean entitySnapshotComplete(UUID viewerId, SubscriptionLedger.ResourceKeyLike dimension) {
        ViewerState state = viewers.get(viewerId);
        if (state == null) return false;
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(viewerId);
        Set<Long> chunks = subscriptions.ledger().heldBy(viewer, dimension);
        ResourceKey<Level> key = levelKey(dimension);
        for (RemoteEntityTrack track : entities.values()) {
            if (!track.level.dimension().equals(key)
                    || !chunks.contains(track.entity.chunkPosition().pack())
                    || track.entity.isRemoved()) continue;
            if (!track.watchers.containsKey(viewerId)) return false;
        }
        return true;
    }

    /**
     * Counts calls and acts on every twentieth, resending the next held chunk round-robin by
     * refreshCursor: with five held chunks and refreshCursor at 7, index 2 is resent. Refreshes
     * skip the send when the encoding matches the stored fingerprint, so an unchanged chunk costs
     * a scan and an encoding but no bytes.
     */
    private void refreshChunks(ServerPlayer player, ServerLevel level, ViewerState state, Set<Long> desired) {
        if (desired.isEmpty()) return;
        if (++state.refreshTicks % FALLBACK_REFRESH_INTERVAL_TICKS != 0) return;
        List<Long> ordered = new ArrayList<>(desired);
        int cursor = Math.floorMod(state.refreshCursor++, ordered.size());
        for (int i = 0; i < Math.min(REFRESH_CHUNKS_PER_PLAYER_TICK, ordered.size()); i++) {
            sendChunk(player, level, state, ordered.get((cursor + i) % ordered.size()), false);
        }
    }

    /**
     * Returns true when the chunk was sent, or when a refresh found it unchanged. Returns false
     * when the scan budget is spent, the chunk is not loaded (the lookup does not load it),
     * encoding fails, or the byte budget refuses it. The scan is charged even when a later step
     * fails.
     */
    private boolean sendChunk(ServerPlayer player, ServerLevel level, ViewerState state, long packed, boolean initial) {
        if (tickBudget != null && !tickBudget.tryScanChunk(player.getUUID())) return false;
        ChunkPos pos = ChunkPos.unpack(packed);
        LevelChunk chunk = level.getChunkSource().getChunk(pos.x(), pos.z(), false);
        if (chunk == null) return false;
        Packet<? super ClientGamePacketListener> packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.getChunkSource().getLightEngine(), null, null
        );
        byte[] encoded;
        try {
            encoded = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(), player.connection.getConnectionType());
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to encode remote chunk {} in {}", pos, level.dimension().identifier(), exception);
            return false;
        }
        ChunkKey key = new ChunkKey(RemoteSubscriptionManager.keyOf(level.dimension()), packed);
        // SHA-256 of the encoded packet, stored after each send and compared only on refresh;
        // initial sends always transmit.
        byte[] fingerprint = fingerprint(encoded);
        if (!initial && Arrays.equals(state.chunkFingerprints.get(key), fingerprint)) return true;
        if (!reserve(player, encoded.length, true)) return false;
        sendEncoded(player, level.dimension(), state.revision, encoded);
        state.chunkFingerprints.put(key, fingerprint);
        return true;
    }

    /**
     * Maps each entity to the online viewers that should see it: entities in held chunks of
     * complete dimensions other than the viewer's own, excluding the viewer's own player. Tracks
     * missing from the map are dropped once every removal is queued, existing ones update their
     * watchers, and new entries get a fresh track. Then every live watched track syncs metadata
     * and sends tracker changes, and pending entity resets run last.
     */
    private void streamEntities(Map<UUID, ServerPlayer> online) {
        Map<EntityKey, Map<UUID, ServerPlayer>> wanted = new HashMap<>();
        for (Map.Entry<UUID, ViewerState> viewerEntry : viewers.entrySet()) {
            ServerPlayer player = online.get(viewerEntry.getKey());
            if (player == null) continue;
            // Packets queued for the player's current dimension, and any reset for it, are
            // discarded, matching the skip of that dimension below.
            discardActiveEntityPackets(player, viewerEntry.getValue());
            SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
            for (SubscriptionLedger.ResourceKeyLike dimensionId : subscriptions.dimensionsOf(viewer)) {
                if (dimensionId.equals(RemoteSubscriptionManager.keyOf(player.level().dimension()))) continue;
                ServerLevel level = server.getLevel(levelKey(dimensionId));
                if (level == null) continue;
                Set<Long> chunks = subscriptions.ledger().heldBy(viewer, dimensionId);
                // Entities are tracked only in complete dimensions, so they never arrive before
                // the chunks they stand in.
                if (!viewerEntry.getValue().complete.contains(dimensionId)) continue;
                for (Entity entity : level.getEntities().getAll()) {
                    if (!entity.isRemoved() && !entity.getUUID().equals(player.getUUID())
                            && chunks.contains(entity.chunkPosition().pack())) {
                        wanted.computeIfAbsent(new EntityKey(level.dimension(), entity.getId()),
                                ignored -> new LinkedHashMap<>()).put(player.getUUID(), player);
                    }
                }
            }
        }
        Iterator<Map.Entry<EntityKey, RemoteEntityTrack>> it = entities.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EntityKey, RemoteEntityTrack> entry = it.next();
            Map<UUID, ServerPlayer> watchers = wanted.remove(entry.getKey());
            if (watchers == null) {
                // A track whose removals were not all queued stays and retries next tick.
                if (entry.getValue().removeAll()) it.remove();
            }
            else entry.getValue().updateWatchers(watchers);
        }
        for (Map.Entry<EntityKey, Map<UUID, ServerPlayer>> entry : wanted.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey().dimension());
            // If the id no longer resolves in its level, no track is made.
            Entity entity = level == null ? null : level.getEntity(entry.getKey().entityId());
            if (entity == null) continue;
            RemoteEntityTrack track = new RemoteEntityTrack(level, entity);
            entities.put(entry.getKey(), track);
            track.updateWatchers(entry.getValue());
        }
        for (RemoteEntityTrack track : entities.values()) {
            if (!track.entity.isRemoved() && !track.watchers.isEmpty()) {
                track.syncMetadata();
                // Changes the tracker computes come back through the Synchronizer methods below
                // and are queued per watcher.
                track.tracker.sendChanges();
            }
        }
        processEntityResets();
    }

    private void discardActiveEntityPackets(ServerPlayer player, ViewerState state) {
        ResourceKey<Level> activeDimension = player.level().dimension();
        Iterator<PendingEntityPacket> iterator = state.entityPackets.iterator();
        while (iterator.hasNext()) {
            PendingEntityPacket packet = iterator.next();
            if (!packet.dimension.equals(activeDimension)) continue;
            state.entityPacketBytes -= packet.bytes.length;
            iterator.remove();
        }
        state.entityResets.remove(RemoteSubscriptionManager.keyOf(activeDimension));
    }

    /**
     * Encodes at once and queues the packet under the given revision. On an encode failure, or
     * when the count or byte limit would be exceeded, every queued packet for that dimension is
     * dropped, an entity reset is scheduled and false is returned. For example, with 15 MiB queued
     * a 2 MiB packet passes the 16 MiB limit.
     */
    private boolean queueEntity(
            ServerPlayer player, ResourceKey<Level> dimension, int revision,
            Packet<? super ClientGamePacketListener> packet
    ) {
        ViewerState state = viewers.get(player.getUUID());
        if (state == null) return false;
        byte[] bytes;
        try {
            bytes = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(), player.connection.getConnectionType());
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to encode remote entity packet {} for {}", packet.type(), player.getGameProfile().name(), exception);
            markEntityReset(player.getUUID(), state, dimension);
            return false;
        }
        if (state.entityPackets.size() >= MAX_PENDING_ENTITY_PACKETS_PER_VIEWER
                || state.entityPacketBytes + bytes.length > MAX_PENDING_ENTITY_BYTES_PER_VIEWER) {
            markEntityReset(player.getUUID(), state, dimension);
            return false;
        }
        state.entityPackets.addLast(new PendingEntityPacket(dimension, revision, bytes));
        state.entityPacketBytes += bytes.length;
        return true;
    }

    /**
     * Drops that dimension's queued packets while keeping the byte count in step, schedules a
     * reset and revokes readiness. processEntityResets then unwatches the viewer's entities there,
     * so streamEntities pairs them again from scratch.
     */
    private void markEntityReset(UUID viewerId, ViewerState state, ResourceKey<Level> dimension) {
        Iterator<PendingEntityPacket> iterator = state.entityPackets.iterator();
        while (iterator.hasNext()) {
            PendingEntityPacket queued = iterator.next();
            if (!queued.dimension.equals(dimension)) continue;
            state.entityPacketBytes -= queued.bytes.length;
            iterator.remove();
        }
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(dimension);
        state.entityResets.add(dimensionId);
        state.ready.remove(dimensionId);
        network.revokeRemoteSnapshot(viewerId, dimension.identifier(), state.revision);
    }

    /**
     * For each reset dimension, removes the viewer from every track there and queues one remove
     * packet listing all those ids. It iterates a copy because queueEntity may add resets, and the
     * reset is cleared afterwards in every case.
     */
    private void processEntityResets() {
        for (Map.Entry<UUID, ViewerState> viewer : viewers.entrySet()) {
            ViewerState state = viewer.getValue();
            for (SubscriptionLedger.ResourceKeyLike dimensionId : new ArrayList<>(state.entityResets)) {
                ResourceKey<Level> dimension = levelKey(dimensionId);
                List<Integer> ids = new ArrayList<>();
                for (RemoteEntityTrack track : entities.values()) {
                    if (track.level.dimension().equals(dimension)
                            && track.watchers.remove(viewer.getKey()) != null) {
                        ids.add(track.entity.getId());
                    }
                }
                ServerPlayer player = server.getPlayerList().getPlayer(viewer.getKey());
                if (player != null && !ids.isEmpty()) {
                    int[] rawIds = ids.stream().mapToInt(Integer::intValue).toArray();
                    queueEntity(player, dimension, state.revision,
                            new ClientboundRemoveEntitiesPacket(rawIds));
                }
                state.entityResets.remove(dimensionId);
            }
        }
    }

    /**
     * Sends queued entity packets in order until the budget refuses one; the rest wait for the
     * next tick, so per-viewer order holds.
     */
    private void drainEntityPackets(Map<UUID, ServerPlayer> online) {
        for (Map.Entry<UUID, ViewerState> viewer : viewers.entrySet()) {
            ServerPlayer player = online.get(viewer.getKey());
            if (player == null) continue;
            ViewerState state = viewer.getValue();
            while (!state.entityPackets.isEmpty()) {
                PendingEntityPacket packet = state.entityPackets.peekFirst();
                if (!reserve(player, packet.bytes.length, false)) break;
                sendEncoded(player, packet.dimension, packet.revision, packet.bytes);
                state.entityPackets.removeFirst();
                state.entityPacketBytes -= packet.bytes.length;
            }
        }
    }

    /**
     * Returns false on a budget refusal or an encode failure, so delta and forget callers keep the
     * item and retry it.
     */
    private boolean sendVanilla(ServerPlayer player, ResourceKey<Level> dimension, int revision, Packet<? super ClientGamePacketListener> packet) {
        try {
            byte[] bytes = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(), player.connection.getConnectionType());
            if (!reserve(player, bytes.length, false)) return false;
            sendEncoded(player, dimension, revision, bytes);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to encode remote packet {} for {}", packet.type(), player.getGameProfile().name(), exception);
            return false;
        }
    }

    /**
     * Splits one encoded packet into fragments sharing one new message id.
     */
    private void sendEncoded(ServerPlayer player, ResourceKey<Level> dimension, int revision, byte[] bytes) {
        long messageId = nextMessageId++;
        for (RemoteWorldPacketPayload fragment : RemoteWorldPacketPayload.fragment(dimension, revision, messageId, bytes)) {
            network.sendRemotePacket(player, fragment);
        }
    }

    /**
     * The chunk flag tells the budget whether these bytes are chunk data, so they are also charged
     * to chunk limits.
     */
    private boolean reserve(ServerPlayer player, int bytes, boolean chunk) {
        return tickBudget == null || tickBudget.tryReserve(player.getUUID(), bytes, chunk);
    }

    private static byte[] fingerprint(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is required by Java", exception);
        }
    }

    /**
     * Returns a new set, so callers can remove from first while iterating the result, as
     * streamChunks does.
     */
    private static Set<Long> difference(Set<Long> first, Set<Long> second) {
        Set<Long> result = new HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    /**
     * Throws on a malformed stored id rather than returning a key.
     */
    private static ResourceKey<Level> levelKey(SubscriptionLedger.ResourceKeyLike dimension) {
        Identifier id = Identifier.tryParse(dimension.value());
        if (id == null) throw new IllegalArgumentException("invalid stored dimension key " + dimension);
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    private record EntityKey(ResourceKey<Level> dimension, int entityId) {}
    private record ChunkKey(SubscriptionLedger.ResourceKeyLike dimension, long packedPos) {}

    /**
     * targets stays null until the delta is first handled or targeted by a handoff; null means
     * every viewer may still be a target.
     */
    private static final class PendingDelta {
        private final ResourceKey<Level> dimension;
        private final long packedChunk;
        private final Packet<? super ClientGamePacketListener> packet;
        private LinkedHashSet<UUID> targets;

        private PendingDelta(
                ResourceKey<Level> dimension, long packedChunk,
                Packet<? super ClientGamePacketListener> packet
        ) {
            this.dimension = dimension;
            this.packedChunk = packedChunk;
            this.packet = packet;
        }
    }

    /**
     * Keeps the revision it was queued under, and drainEntityPackets sends that revision even if a
     * newer one has arrived since.
     */
    private record PendingEntityPacket(
            ResourceKey<Level> dimension,
            int revision,
            byte[] bytes
    ) {
    }

    /**
     * Only non-default values; null becomes an empty list, and the copy keeps the stored snapshot
     * apart from later changes to that list.
     */
    private static List<SynchedEntityData.DataValue<?>> metadataOf(Entity entity) {
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        return values == null ? List.of() : List.copyOf(values);
    }

    private static Set<Integer> metadataIds(List<SynchedEntityData.DataValue<?>> values) {
        Set<Integer> ids = new HashSet<>();
        for (SynchedEntityData.DataValue<?> value : values) ids.add(value.id());
        return ids;
    }

    /**
     * Per-viewer progress: what was requested, what was sent, which dimensions are complete or
     * ready, and the entity packet queue with its byte total.
     */
    private static final class ViewerState {
        /**
         * Starts at -1 so any first revision of 0 or more is newer.
         */
        private int revision = -1;
        private int requestedRadius;
        private int refreshCursor;
        private int refreshTicks;
        private boolean descriptorsSent;
        private final Set<Identifier> requestedPortals = new LinkedHashSet<>();
        /**
         * Chunks already sent remotely, per dimension; it drives forgets, delta targeting and
         * handoff.
         */
        private final Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> sent = new LinkedHashMap<>();
        /**
         * complete means every held chunk was sent; ready means the viewer was also told so, and
         * ready is only added for complete dimensions.
         */
        private final Set<SubscriptionLedger.ResourceKeyLike> complete = new HashSet<>();
        private final Set<SubscriptionLedger.ResourceKeyLike> ready = new HashSet<>();
        /**
         * Last sent fingerprint per chunk, used only to skip unchanged refreshes.
         */
        private final Map<ChunkKey, byte[]> chunkFingerprints = new HashMap<>();
        private final Deque<PendingEntityPacket> entityPackets = new ArrayDeque<>();
        /**
         * Dimensions whose entity tracking must be reset for this viewer at the end of the entity
         * pass.
         */
        private final Set<SubscriptionLedger.ResourceKeyLike> entityResets = new HashSet<>();
        /**
         * Sum of queued packet lengths; every add and remove of entityPackets adjusts it.
         */
        private int entityPacketBytes;

        /**
         * With revision 3 stored: 2 is rejected, 4 is accepted, and 3 is accepted only with the
         * same radius and portal set. The portal comparison is set equality, so order and
         * duplicates in the list do not matter.
         */
        private boolean accept(int nextRevision, List<Identifier> portals, int radius) {
            if (nextRevision < revision) return false;
            boolean sameRequest = requestedRadius == radius
                    && requestedPortals.equals(new LinkedHashSet<>(portals));
            return nextRevision > revision || sameRequest;
        }
    }

    /**
     * Wraps a ServerEntity tracker whose outgoing packets go through this Synchronizer into each
     * watcher's queue; one track per entity, shared by every viewer that sees it.
     */
    private final class RemoteEntityTrack implements ServerEntity.Synchronizer {
        private final ServerLevel level;
        private final Entity entity;
        private ServerEntity tracker;
        private final Map<UUID, ServerPlayer> watchers = new LinkedHashMap<>();
        private List<SynchedEntityData.DataValue<?>> metadata;
        private byte[] metadataBytes;

        private RemoteEntityTrack(ServerLevel level, Entity entity) {
            this.level = level;
            this.entity = entity;
            tracker = newTracker();
            metadata = RemoteWorldStreamer.metadataOf(entity);
            metadataBytes = encodeMetadata(metadata);
        }

        private ServerEntity newTracker() {
            EntityType<?> type = entity.getType();
            // Uses the entity type's update interval when it has one; otherwise the tracker is
            // built with UpdateInterval.NEVER.
            UpdateInterval interval = type.hasUpdateInterval()
                    ? UpdateInterval.periodic(type.updateInterval())
                    : UpdateInterval.NEVER;
            return new ServerEntity(level, entity, interval, type.trackDeltas(), this);
        }

        /**
         * Compares the current non-default values and their encoding with the last snapshot, and
         * RemoteEntityMetadata picks the action: nothing, an update packet, or otherwise
         * re-pairing every watcher with a fresh tracker. The snapshot advances only when every
         * queue accepted, so a failed attempt repeats next tick.
         */
        private void syncMetadata() {
            List<SynchedEntityData.DataValue<?>> current = RemoteWorldStreamer.metadataOf(entity);
            Set<Integer> previousIds = RemoteWorldStreamer.metadataIds(metadata);
            Set<Integer> currentIds = RemoteWorldStreamer.metadataIds(current);
            byte[] currentBytes = encodeMetadata(current);
            RemoteEntityMetadata.Action action = RemoteEntityMetadata.decide(
                    previousIds, currentIds, Arrays.equals(metadataBytes, currentBytes));
            if (action == RemoteEntityMetadata.Action.NONE) return;
            if (action == RemoteEntityMetadata.Action.UPDATE) {
                if (broadcast(new ClientboundSetEntityDataPacket(entity.getId(), current), player -> true)) {
                    metadata = current;
                    metadataBytes = currentBytes;
                }
                return;
            }
            ServerEntity replacement = newTracker();
            boolean sentToAll = true;
            for (Map.Entry<UUID, ServerPlayer> watcher : watchers.entrySet()) {
                ViewerState state = viewers.get(watcher.getKey());
                if (state == null) continue;
                if (!queueEntity(watcher.getValue(), level.dimension(), state.revision,
                        new ClientboundRemoveEntitiesPacket(entity.getId()))) {
                    sentToAll = false;
                    continue;
                }
                int revision = state.revision;
                List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
                replacement.sendPairingData(watcher.getValue(), packets::add);
                for (Packet<? super ClientGamePacketListener> packet : packets) {
                    sentToAll &= queueEntity(watcher.getValue(), level.dimension(), revision, packet);
                }
            }
            if (sentToAll) {
                tracker = replacement;
                metadata = current;
                metadataBytes = currentBytes;
            }
        }

        /**
         * Uses a fixed NeoForge connection type, so the snapshot bytes do not depend on any
         * particular viewer's connection.
         */
        private byte[] encodeMetadata(List<SynchedEntityData.DataValue<?>> values) {
            return RemoteWorldPacketPayload.encodeVanilla(
                    new ClientboundSetEntityDataPacket(entity.getId(), values),
                    level.registryAccess(),
                    ConnectionType.NEOFORGE
            );
        }

        /**
         * Departed watchers are removed once a remove packet is queued; those without state or now
         * standing in the entity's own dimension are dropped without one. A new watcher is added
         * only if all its pairing packets were queued, otherwise it is retried next tick.
         */
        private void updateWatchers(Map<UUID, ServerPlayer> next) {
            for (UUID removed : new ArrayList<>(watchers.keySet())) {
                if (!next.containsKey(removed)) {
                    ServerPlayer player = watchers.get(removed);
                    ViewerState state = viewers.get(removed);
                    if (state == null || player.level().dimension().equals(level.dimension())
                            || queueEntity(player, level.dimension(), state.revision,
                            new ClientboundRemoveEntitiesPacket(entity.getId()))) watchers.remove(removed);
                }
            }
            for (Map.Entry<UUID, ServerPlayer> added : next.entrySet()) {
                if (watchers.containsKey(added.getKey())) continue;
                ViewerState state = viewers.get(added.getKey());
                if (state == null) continue;
                int revision = state.revision;
                List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
                tracker.sendPairingData(added.getValue(), packets::add);
                boolean allSent = true;
                for (Packet<? super ClientGamePacketListener> packet : packets) {
                    allSent &= queueEntity(added.getValue(), level.dimension(), revision, packet);
                }
                if (allSent) watchers.put(added.getKey(), added.getValue());
            }
        }

        /**
         * Queues a remove for each watcher outside the entity's dimension and clears the watchers
         * only if every one succeeded; the result tells streamEntities whether to drop the track.
         */
        private boolean removeAll() {
            boolean allSent = true;
            for (Map.Entry<UUID, ServerPlayer> watcher : watchers.entrySet()) {
                ViewerState state = viewers.get(watcher.getKey());
                if (state == null || watcher.getValue().level().dimension().equals(level.dimension())) continue;
                allSent &= queueEntity(watcher.getValue(), level.dimension(), state.revision,
                        new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
            if (allSent) watchers.clear();
            return allSent;
        }

        /**
         * Both tracking variants reach every watcher; streamEntities never makes the viewer's own
         * player a tracked entity, so there is no separate self to add.
         */
        public void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet) {
            broadcast(packet, player -> true);
        }

        public void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet) {
            broadcast(packet, player -> true);
        }

        public void sendToTrackingPlayersFiltered(
                Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> predicate
        ) {
            broadcast(packet, predicate);
        }

        /**
         * Queues the packet for every watcher with state that the predicate accepts, returning
         * true only if each of those queues accepted it.
         */
        private boolean broadcast(
                Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> predicate
        ) {
            boolean allSent = true;
            for (Map.Entry<UUID, ServerPlayer> watcher : watchers.entrySet()) {
                ViewerState state = viewers.get(watcher.getKey());
                if (state != null && predicate.test(watcher.getValue())) {
                    allSent &= queueEntity(watcher.getValue(), level.dimension(), state.revision, packet);
                }
            }
            return allSent;
        }
    }
}
