package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Drives the {@link RemoteChunkPlanner} → {@link SubscriptionLedger} → {@link ChunkTicketSink} pipeline
 * from viewer-facing events.
 * <p>
 * Lifecycle this manager owns:
 * <ol>
 *     <li>{@link #onSubscribe} - a viewer's view set changed: re-plan and sync its subscriptions.</li>
 *     <li>{@link #onPortalRemoved} - a portal is gone: drop it from every viewer's set and reconcile.</li>
 *     <li>{@link #onViewerGone} - a viewer left: release everything that viewer held.</li>
 *     <li>{@link #onDestinationChanged} - a portal's destination changed: rewrite it in every viewer's views
 *     and reconcile, which also moves the simulated doorway to the new destination.</li>
 * </ol>
 * Ticket operations are delegated to the {@link ChunkTicketSink} the caller supplies; the ledgers and
 * per-viewer state are not thread-safe.
 */
public final class RemoteSubscriptionManager {

    /** Resolve a canonical dimension key to its live level, or {@code null} when there is none. */
    @FunctionalInterface
    public interface DimensionLookup {

        /**
         * May return null; the sink and planetTiles receive whatever comes back.
         */
        ServerLevel levelOf(SubscriptionLedger.ResourceKeyLike dimension);
    }

    /**
     * Outcome of one (re)plan: how many chunk tickets were acquired/released, how many chunks were planned and
     * which views the budget dropped.
     */
    public record Applied(int acquired, int released, int plannedChunks, List<Identifier> droppedByBudget) {

        public static final Applied NONE = new Applied(0, 0, 0, List.of());

        public Applied {
            // Defensive copy, so later changes to the caller's list, such as the accumulator in
            // onPortalRemoved, do not alter this record.
            droppedByBudget = List.copyOf(droppedByBudget);
        }

        public boolean isEmpty() {
            // plannedChunks is ignored, so a plan that changed nothing still counts as empty.
            return acquired == 0 && released == 0 && droppedByBudget.isEmpty();
        }
    }

    private final SubscriptionLedger ledger;

    /**
     * A second ledger that owns only simulated-doorway chunks, kept separate from the world subscriptions.
     * It uses the canonical keying of {@link #planetTiles}.
     */
    private final SubscriptionLedger doorwayLedger;

    private final SimulatedDoorways doorways;

    private final ChunkTicketSink sink;

    private final DimensionLookup levels;

    private final RemoteChunkPlanner planner;

    /** Ticket radius passed to the sink for every acquired or released chunk; never negative. */
    private final int ticketRadiusChunks;

    /** Per-viewer desired state, cached so removal/retarget can recompute from the retained views. */
    private final Map<SubscriptionLedger.SubscriberKey, ViewerState> viewers = new HashMap<>();

    /**
     * Chunks the planner may spend per viewer; the setter clamps it to 0..65536.
     */
    private int budgetChunks = 4096;

    /**
     * Portal recursion depth passed to the planner; the setter clamps it to 0..4.
     */
    private int recursionBound = 1;

    // Per-tick telemetry (reset by beginTick; summed over viewers as they reconcile).
    private int acquiredThisTick;

    private int releasedThisTick;

    private int plannedChunksThisTick;

    private int droppedViewsThisTick;

    public RemoteSubscriptionManager(SubscriptionLedger ledger, ChunkTicketSink sink, DimensionLookup levels) {
        this(ledger, sink, levels, 0, ChunkCoverage.Policy.DEFAULT);
    }

    public RemoteSubscriptionManager(SubscriptionLedger ledger, ChunkTicketSink sink, DimensionLookup levels,
                                     int ticketRadiusChunks, ChunkCoverage.Policy policy) {
        this.ledger = ledger;
        this.sink = sink;
        this.levels = levels;
        // Negative radii are floored to 0 here, so the sink never receives one.
        this.ticketRadiusChunks = Math.max(0, ticketRadiusChunks);
        this.planner = new RemoteChunkPlanner(policy);
        // The doorway ledger canonicalizes through wrap tiles, while the world ledger uses
        // whatever keying the caller built it with.
        this.doorwayLedger = new SubscriptionLedger(planetTiles(levels));
        this.doorways = new SimulatedDoorways(sink, levels);
    }

    /**
     * Replace one viewer's view set and reconcile its subscriptions.
     *
     * @param viewer          which viewer this is ({@link #playerKey} for a player).
     * @param viewerDimension the dimension the viewer stands in.
     * @param camera          the viewer's camera position.
     * @param views           the portal descriptors this viewer is watching.
     */
    public Applied onSubscribe(SubscriptionLedger.SubscriberKey viewer,
                               SubscriptionLedger.ResourceKeyLike viewerDimension, Vec3d camera,
                               List<RemoteChunkPlanner.View> views) {
        // Creating state on first subscribe lets an empty view list still reconcile and release a
        // viewer's earlier holds.
        ViewerState state = viewers.computeIfAbsent(viewer, ignored -> new ViewerState());
        state.dimension = viewerDimension;
        state.camera = camera;
        state.views.clear();
        for (RemoteChunkPlanner.View view : views) {
            // Keyed by portal id, so a duplicate id in views keeps only its last entry.
            state.views.put(view.portalId(), view);
        }
        return reconcile(viewer, state);
    }

    /**
     * A portal was removed: forget it under every viewer holding it and reconcile those viewers. Unknown ids
     * no-op.
     */
    public Applied onPortalRemoved(Identifier portalId) {
        if (portalId == null) {
            return Applied.NONE;
        }
        int acquired = 0;
        int released = 0;
        int planned = 0;
        List<Identifier> dropped = new ArrayList<>();
        for (Map.Entry<SubscriptionLedger.SubscriberKey, ViewerState> entry : viewers.entrySet()) {
            ViewerState state = entry.getValue();
            // Viewers not holding the portal are skipped and are not reconciled.
            if (state.views.remove(portalId) == null) {
                continue;
            }
            Applied applied = reconcile(entry.getKey(), state);
            acquired += applied.acquired();
            released += applied.released();
            // Planned uses the largest single viewer's plan, while the acquire and release counts
            // are sums.
            planned = Math.max(planned, applied.plannedChunks());
            dropped.addAll(applied.droppedByBudget());
        }
        return new Applied(acquired, released, planned, dropped);
    }

    /**
     * A portal's destination changed: rewrite its destination and frame in every holding viewer's views and
     * reconcile them. Unknown portal ids no-op.
     */
    public Applied onDestinationChanged(Identifier portalId, SubscriptionLedger.ResourceKeyLike destination,
                                        PortalFrame frame) {
        if (portalId == null || destination == null || frame == null) {
            return Applied.NONE;
        }
        int acquired = 0;
        int released = 0;
        int planned = 0;
        List<Identifier> dropped = new ArrayList<>();
        for (Map.Entry<SubscriptionLedger.SubscriberKey, ViewerState> entry : viewers.entrySet()) {
            ViewerState state = entry.getValue();
            RemoteChunkPlanner.View existing = state.views.get(portalId);
            if (existing == null) {
                continue;
            }
            // Depth and the distance fields are kept; only the destination and frame are replaced.
            state.views.put(portalId, new RemoteChunkPlanner.View(portalId, destination, frame,
                    existing.depth(), existing.viewDistanceChunks(), existing.viewerDistanceBlocks()));
            Applied applied = reconcile(entry.getKey(), state);
            acquired += applied.acquired();
            released += applied.released();
            planned = Math.max(planned, applied.plannedChunks());
            dropped.addAll(applied.droppedByBudget());
        }
        return new Applied(acquired, released, planned, dropped);
    }

    /** The viewer is gone: release everything it held. */
    public Applied onViewerGone(SubscriptionLedger.SubscriberKey viewer) {
        // State goes first so no later reconcile can re-add this viewer's views.
        viewers.remove(viewer);
        // Release this viewer's doorways, then its world holds. Only chunks the ledger reports as removed
        // are dropped or released.
        for (SubscriptionLedger.ChunkRef doorway : doorwayLedger.release(viewer).removed()) {
            doorways.drop(doorway);
        }
        SubscriptionLedger.Diff diff = ledger.release(viewer);
        int released = 0;
        for (SubscriptionLedger.ChunkRef chunk : diff.removed()) {
            // Only chunks the ledger reports as removed are released, so chunks still held by
            // other viewers keep their tickets.
            sink.release(levels.levelOf(chunk.dimension()), chunk.packedPos(), ticketRadiusChunks);
            released++;
        }
        // Telemetry is summed here because this path bypasses reconcile.
        releasedThisTick += released;
        return new Applied(0, released, 0, List.of());
    }

    /**
     * Re-acquire tickets for every held chunk in one dimension, then replay that dimension's simulated
     * doorways. Returns the number of chunks re-acquired.
     */
    public int replayTickets(SubscriptionLedger.ResourceKeyLike dimension) {
        if (dimension == null) {
            return 0;
        }
        // Looked up once; may be null if the dimension is not loaded, and the sink then receives
        // null.
        ServerLevel level = levels.levelOf(dimension);
        int replayed = 0;
        // Every held chunk in this dimension is re-acquired once, whatever its number of holders.
        for (SubscriptionLedger.ChunkRef chunk : ledger.allHeld()) {
            if (!chunk.dimension().equals(dimension)) {
                continue;
            }
            sink.acquire(level, chunk.packedPos(), ticketRadiusChunks);
            replayed++;
        }
        doorways.replay(dimension);
        return replayed;
    }

    /** Server stopping: clear all state and release every ticket. */
    public void onServerStopping() {
        // State and ledgers are cleared before releaseAll so nothing can re-acquire during
        // teardown; the final beginTick zeroes telemetry.
        viewers.clear();
        ledger.clear();
        doorwayLedger.clear();
        doorways.clear();
        sink.releaseAll();
        beginTick();
    }

    /** Clear per-tick telemetry. */
    public void beginTick() {
        acquiredThisTick = 0;
        releasedThisTick = 0;
        plannedChunksThisTick = 0;
        droppedViewsThisTick = 0;
    }

    public SubscriptionLedger ledger() {
        return ledger;
    }

    /** The simulated doorways this manager drives. */
    public SimulatedDoorways simulatedDoorways() {
        return doorways;
    }

    public int subscriberCount() {
        return ledger.subscriberCount();
    }

    /** Chunks currently held by the world-subscription ledger. */
    public int heldChunkCount() {
        return ledger.heldChunkCount();
    }

    public int acquiredThisTick() {
        return acquiredThisTick;
    }

    public int releasedThisTick() {
        return releasedThisTick;
    }

    /** Sum of the planned chunk counts of every reconcile since the last {@link #beginTick}. */
    public int plannedChunksThisTick() {
        return plannedChunksThisTick;
    }

    public int droppedViewsThisTick() {
        return droppedViewsThisTick;
    }

    /** The portal ids a viewer currently watches. */
    public Set<Identifier> viewsOf(SubscriptionLedger.SubscriberKey viewer) {
        ViewerState state = viewers.get(viewer);
        // A copy, so callers cannot mutate live view state.
        return state == null ? Set.of() : Set.copyOf(state.views.keySet());
    }

    /**
     * The distinct doorway chunks of a viewer's views whose destination is {@code dimension}, or an empty
     * array for an unknown viewer or a {@code null} dimension.
     */
    public long[] doorwayChunksOf(SubscriptionLedger.SubscriberKey viewer,
                                  SubscriptionLedger.ResourceKeyLike dimension) {
        ViewerState state = viewers.get(viewer);
        if (state == null || dimension == null) {
            return new long[0];
        }
        // distinct drops views that share a doorway chunk, so each chunk appears once.
        return state.views.values().stream()
                .filter(view -> view.destination().equals(dimension))
                .mapToLong(view -> doorwayChunk(view.frame()))
                .distinct()
                .toArray();
    }

    /** The dimensions of a viewer's last applied plan, or empty. */
    public Set<SubscriptionLedger.ResourceKeyLike> dimensionsOf(SubscriptionLedger.SubscriberKey viewer) {
        ViewerState state = viewers.get(viewer);
        return state == null ? Set.of() : Set.copyOf(state.lastDesired.keySet());
    }

    public void setBudgetChunks(int budgetChunks) {
        // Zero is allowed, so every view may be dropped.
        this.budgetChunks = Math.clamp(budgetChunks, 0, 65536);
    }

    public void setRecursionBound(int recursionBound) {
        this.recursionBound = Math.clamp(recursionBound, 0, 4);
    }

    public int budgetChunks() {
        return budgetChunks;
    }

    public int recursionBound() {
        return recursionBound;
    }

    /** The subscriber key for a player. */
    public static SubscriptionLedger.SubscriberKey playerKey(UUID player) {
        return new SubscriptionLedger.SubscriberKey(player.toString());
    }

    /** Canonicalize a live dimension key into the shared {@link SubscriptionLedger.ResourceKeyLike} form. */
    public static SubscriptionLedger.ResourceKeyLike keyOf(ResourceKey<Level> dimension) {
        return new SubscriptionLedger.ResourceKeyLike(dimension.identifier().toString());
    }

    /**
     * Canonical chunk keying through the level's {@link WrapTile}: a chunk on a wrapped level maps to its
     * tile chunk; a chunk without a level or tile is its own canonical.
     */
    public static SubscriptionLedger.Canonical planetTiles(DimensionLookup levels) {
        return (dimension, packedChunkPos) -> {
            ServerLevel level = levels.levelOf(dimension);
            WrapTile tile = level == null ? null : PlanetWrap.of(level);
            // A wrapped level folds the chunk onto its tile, so chunks on different wraps share
            // one ledger entry.
            return tile == null ? packedChunkPos : tile.chunk(packedChunkPos);
        };
    }

    /** The doorway chunk of a frame: the chunk containing the frame's center block. */
    public static long doorwayChunk(PortalFrame frame) {
        Vec3d center = frame.center();
        // Floor, then an arithmetic shift by 4 (divide by 16 rounding down), which matches
        // ChunkCoverage.chunkOf for negative coordinates.
        return ChunkPos.pack((int) Math.floor(center.x()) >> 4, (int) Math.floor(center.z()) >> 4);
    }

    /** Live per-dimension resolver over a server. */
    public static DimensionLookup serverLevels(MinecraftServer server) {
        return dimension -> {
            // An unparsable dimension string resolves to null instead of throwing.
            Identifier id = Identifier.tryParse(dimension.value());
            if (id == null) {
                return null;
            }
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        };
    }

    private Applied reconcile(SubscriptionLedger.SubscriberKey viewer, ViewerState state) {
        // A snapshot, so the planner sees a stable list while it runs.
        List<RemoteChunkPlanner.View> views = List.copyOf(state.views.values());
        RemoteChunkPlanner.Plan plan = planner.plan(new RemoteChunkPlanner.Request(
                new RemoteChunkPlanner.Viewer(viewer, state.dimension, state.camera),
                views, recursionBound, budgetChunks));

        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> desired = plan.chunksByDimension();
        // Union old and new dimensions so a fully-vacated dimension still gets an apply call with an empty
        // desired set and frees its tickets.
        Set<SubscriptionLedger.ResourceKeyLike> dimensions = new LinkedHashSet<>(state.lastDesired.keySet());
        dimensions.addAll(desired.keySet());

        int acquired = 0;
        int released = 0;
        for (SubscriptionLedger.ResourceKeyLike dimension : dimensions) {
            SubscriptionLedger.Diff diff = ledger.apply(viewer, dimension,
                    desired.getOrDefault(dimension, Set.of()));
            for (SubscriptionLedger.ChunkRef chunk : diff.added()) {
                // Acquires follow the diff, so a chunk already held by this viewer is not ticketed
                // twice.
                sink.acquire(levels.levelOf(chunk.dimension()), chunk.packedPos(), ticketRadiusChunks);
                acquired++;
            }
            for (SubscriptionLedger.ChunkRef chunk : diff.removed()) {
                sink.release(levels.levelOf(chunk.dimension()), chunk.packedPos(), ticketRadiusChunks);
                released++;
            }
        }

        // Every planned depth-0 view pins its destination's doorway chunk, diff-managed on the doorway
        // ledger so it is dropped when the view leaves.
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> doorwaysWanted = new LinkedHashMap<>();
        for (RemoteChunkPlanner.View view : views) {
            // Only depth-0 views the planner kept count; a view dropped by the budget loses its
            // doorway.
            if (view.depth() == 0 && plan.planned().contains(view.portalId())) {
                doorwaysWanted.computeIfAbsent(view.destination(), ignored -> new LinkedHashSet<>())
                        .add(doorwayChunk(view.frame()));
            }
        }
        // Old doorway dimensions are included so a vacated one still drops its doorways.
        Set<SubscriptionLedger.ResourceKeyLike> doorwayDimensions = new LinkedHashSet<>(state.lastDoorways.keySet());
        doorwayDimensions.addAll(doorwaysWanted.keySet());
        for (SubscriptionLedger.ResourceKeyLike dimension : doorwayDimensions) {
            SubscriptionLedger.Diff doorwayDiff = doorwayLedger.apply(viewer, dimension,
                    doorwaysWanted.getOrDefault(dimension, Set.of()));
            // Drops run before wants within each dimension.
            doorwayDiff.removed().forEach(doorways::drop);
            doorwayDiff.added().forEach(doorways::want);
        }
        // Stored only after every dimension is applied, since the union above reads the previous
        // map.
        state.lastDoorways = doorwaysWanted;

        // Stored after the ledger diff; dimensionsOf reports this map.
        state.lastDesired = desired;
        acquiredThisTick += acquired;
        releasedThisTick += released;
        // Summed across viewers, unlike the max in onPortalRemoved.
        plannedChunksThisTick += plan.chunkCount();
        droppedViewsThisTick += plan.droppedByBudget().size();
        return new Applied(acquired, released, plan.chunkCount(), plan.droppedByBudget());
    }

    /** One viewer's cached desired state. */
    private static final class ViewerState {

        private SubscriptionLedger.ResourceKeyLike dimension;

        /**
         * Starts at the origin until the first subscribe.
         */
        private Vec3d camera = Vec3d.ZERO;

        /**
         * Insertion order keeps the order of views handed to the planner stable across reconciles.
         */
        private final Map<Identifier, RemoteChunkPlanner.View> views = new LinkedHashMap<>();

        /** The desired chunks last applied, keyed by dimension - the previous frame for the next apply. */
        private Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> lastDesired = Map.of();

        /** The doorway chunks last pinned per destination dimension - the previous frame for doorway sync. */
        private Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> lastDoorways = Map.of();
    }
}
