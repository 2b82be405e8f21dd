/*
 * Keeps each viewer's remote chunk tickets in step with the portal views it can see. Every hook
 * updates a per-viewer ViewerState, then reconcile asks the RemoteChunkPlanner for the chunks
 * wanted per dimension, passes each dimension's set to the SubscriptionLedger, and turns the
 * ledger's added and removed refs into acquire and release calls on the ChunkTicketSink. The
 * ledger and sink are shared by all viewers, so a chunk two viewers watch is acquired once and
 * released only when the last lets go. Per-tick counters grow across hooks until beginTick resets
 * them.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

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
import net.minecraft.world.level.Level;

/**
 * Live subscription service for portal interfaces that appear, disappear,
 * or change destination.
 *
 * <p>Ticketing and level lookups are supplied through {@link ChunkTicketSink}
 * and {@link DimensionLookup}; reference counting lives in
 * {@link SubscriptionLedger}, so the sink is only touched on 0 -> 1 and
 * 1 -> 0 chunk transitions.</p>
 */
public final class RemoteSubscriptionManager {

    /** Result of one reconciliation pass. */
    public record Applied(int acquired, int released, int plannedChunks, List<Identifier> droppedByBudget) {
        public static final Applied NONE = new Applied(0, 0, 0, List.of());

        /**
         * Copies the dropped list so later changes to the planner's list cannot alter a returned
         * result; List.copyOf rejects a null list or null elements.
         */
        public Applied {
            droppedByBudget = List.copyOf(droppedByBudget);
        }

        /**
         * plannedChunks is left out, so a pass that planned chunks but changed no tickets and
         * dropped nothing still counts as empty.
         */
        public boolean isEmpty() {
            return acquired == 0 && released == 0 && droppedByBudget.isEmpty();
        }
    }

    /**
     * Resolves a dimension key to the level handed to the sink; serverLevels builds one from a
     * running server, and it can return null.
     */
    @FunctionalInterface
    public interface DimensionLookup {
        ServerLevel levelOf(SubscriptionLedger.ResourceKeyLike dimension);
    }

    private final SubscriptionLedger ledger;
    private final ChunkTicketSink sink;
    private final DimensionLookup levels;
    private final RemoteChunkPlanner planner;
    private final int ticketRadiusChunks;

    /**
     * Last known dimension, camera, views and plan per viewer; entries are created by onSubscribe
     * and removed only by onViewerGone or onServerStopping.
     */
    private final Map<SubscriptionLedger.SubscriberKey, ViewerState> viewers = new HashMap<>();

    /**
     * Chunk budget passed to every plan request, kept within 0 to 65536 by setBudgetChunks.
     */
    private int budgetChunks = 4096;
    private int recursionBound = 1;

    /**
     * Running totals since the last beginTick; reconcile and onViewerGone add to them.
     */
    private int acquiredThisTick;
    private int releasedThisTick;
    private int plannedChunksThisTick;
    private int droppedViewsThisTick;

    public RemoteSubscriptionManager(SubscriptionLedger ledger, ChunkTicketSink sink, DimensionLookup levels) {
        this(ledger, sink, levels, 0, ChunkCoverage.Policy.DEFAULT);
    }

    public RemoteSubscriptionManager(SubscriptionLedger ledger,
                                     ChunkTicketSink sink,
                                     DimensionLookup levels,
                                     int ticketRadiusChunks,
                                     ChunkCoverage.Policy policy) {
        this.ledger = ledger;
        this.sink = sink;
        this.levels = levels;
        // A negative radius is clamped, so every acquire and release call uses a radius of at
        // least 0.
        this.ticketRadiusChunks = Math.max(0, ticketRadiusChunks);
        this.planner = new RemoteChunkPlanner(policy);
    }

    /* ----- Public controller hooks ----------------------------------------
     *
     * Each hook rebuilds the viewer's desired chunk set and applies the
     * resulting add/remove transitions.                                       */

    /**
     * A player camera/interface set changed.
     *
     * @param viewer player subscriber key
     * @param viewerDimension dimension the player is currently in
     * @param camera camera position used for scoring
     * @param views currently visible/subscribed portal interfaces
     */
    public Applied onSubscribe(SubscriptionLedger.SubscriberKey viewer,
                               SubscriptionLedger.ResourceKeyLike viewerDimension,
                               Vec3d camera,
                               List<RemoteChunkPlanner.View> views) {
        ViewerState state = viewers.computeIfAbsent(viewer, ignored -> new ViewerState());
        state.dimension = viewerDimension;
        state.camera = camera;
        // Views are replaced, not merged: a portal missing from the new list is dropped and its
        // chunks are released if no one else holds them. If two views share a portal id, the later
        // one wins.
        state.views.clear();
        for (RemoteChunkPlanner.View view : views) {
            state.views.put(view.portalId(), view);
        }
        return reconcile(viewer, state);
    }

    /**
     * A portal was removed; it is dropped from every viewer that saw it and
     * those viewers are re-planned.
     */
    public Applied onPortalRemoved(Identifier portalId) {
        if (portalId == null) return Applied.NONE;
        int acquired = 0;
        int released = 0;
        int planned = 0;
        List<Identifier> dropped = new ArrayList<>();
        for (Map.Entry<SubscriptionLedger.SubscriberKey, ViewerState> entry : viewers.entrySet()) {
            ViewerState state = entry.getValue();
            // Viewers that never saw the portal are skipped, so their tickets stay untouched.
            if (state.views.remove(portalId) == null) continue;
            Applied applied = reconcile(entry.getKey(), state);
            acquired += applied.acquired();
            released += applied.released();
            // plannedChunks is the largest single viewer plan, not a sum, while the other fields
            // add up; plans of 40 and 25 chunks report 40.
            planned = Math.max(planned, applied.plannedChunks());
            dropped.addAll(applied.droppedByBudget());
        }
        return new Applied(acquired, released, planned, dropped);
    }

    /**
     * A destination changed without the interface identity changing. The view
     * is replaced in place (keeping depth and distances) and one
     * reconciliation computes added minus removed.
     */
    public Applied onDestinationChanged(Identifier portalId,
                                        SubscriptionLedger.ResourceKeyLike destination,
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
            if (existing == null) continue;
            // Putting under the existing key keeps the view's place in the LinkedHashMap, so the
            // planner gets views in the same order.
            state.views.put(portalId, new RemoteChunkPlanner.View(
                    portalId,
                    destination,
                    frame,
                    existing.depth(),
                    existing.viewDistanceChunks(),
                    existing.viewerDistanceBlocks()));
            Applied applied = reconcile(entry.getKey(), state);
            acquired += applied.acquired();
            released += applied.released();
            planned = Math.max(planned, applied.plannedChunks());
            dropped.addAll(applied.droppedByBudget());
        }
        return new Applied(acquired, released, planned, dropped);
    }

    /** The viewer is gone; release every chunk they held. */
    public Applied onViewerGone(SubscriptionLedger.SubscriberKey viewer) {
        viewers.remove(viewer);
        // The ledger returns only chunks whose count fell to zero, so chunks other viewers still
        // watch keep their tickets.
        SubscriptionLedger.Diff diff = ledger.release(viewer);
        int released = 0;
        for (SubscriptionLedger.ChunkRef ref : diff.removed()) {
            sink.release(levels.levelOf(ref.dimension()), ref.packedPos(), ticketRadiusChunks);
            released++;
        }
        releasedThisTick += released;
        return new Applied(0, released, 0, List.of());
    }

    /**
     * Re-applies every still-held ticket for one dimension.
     * Returns the number of tickets replayed.
     */
    public int replayTickets(SubscriptionLedger.ResourceKeyLike dimension) {
        if (dimension == null) return 0;
        ServerLevel level = levels.levelOf(dimension);
        int count = 0;
        // Ledger counts are unchanged; each chunk with a positive count gets one acquire however
        // many viewers hold it, so the result counts distinct chunks.
        for (SubscriptionLedger.ChunkRef ref : ledger.allHeld()) {
            if (!ref.dimension().equals(dimension)) continue;
            sink.acquire(level, ref.packedPos(), ticketRadiusChunks);
            count++;
        }
        return count;
    }

    /** Server stopping: release every ticket and forget every viewer. */
    public void onServerStopping() {
        // Viewer state and ledger are dropped without per-chunk release calls; releaseAll on the
        // sink drops the tickets in one step, then counters reset.
        viewers.clear();
        ledger.clear();
        sink.releaseAll();
        beginTick();
    }

    public void beginTick() {
        acquiredThisTick = 0;
        releasedThisTick = 0;
        plannedChunksThisTick = 0;
        droppedViewsThisTick = 0;
    }

    /* ----- Accessors -------------------------------------------------------- */

    public SubscriptionLedger ledger() {
        return ledger;
    }

    /**
     * Counts subscribers holding at least one chunk in the ledger, so a viewer whose plan is empty
     * is not counted.
     */
    public int subscriberCount() {
        return ledger.subscriberCount();
    }

    public int heldChunkCount() {
        return ledger.heldChunkCount();
    }

    public int acquiredThisTick() {
        return acquiredThisTick;
    }

    public int releasedThisTick() {
        return releasedThisTick;
    }

    public int plannedChunksThisTick() {
        return plannedChunksThisTick;
    }

    public int droppedViewsThisTick() {
        return droppedViewsThisTick;
    }

    public Set<Identifier> viewsOf(SubscriptionLedger.SubscriberKey viewer) {
        ViewerState state = viewers.get(viewer);
        return state == null ? Set.of() : Set.copyOf(state.views.keySet());
    }

    public Set<SubscriptionLedger.ResourceKeyLike> dimensionsOf(SubscriptionLedger.SubscriberKey viewer) {
        ViewerState state = viewers.get(viewer);
        // Dimensions come from the last plan, not the current views, so they change only after a
        // reconcile.
        return state == null ? Set.of() : Set.copyOf(state.lastDesired.keySet());
    }

    public void setBudgetChunks(int budgetChunks) {
        // For example 100000 becomes 65536; the new budget applies at each viewer's next reconcile
        // and held tickets are not re-planned now.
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

    public static SubscriptionLedger.SubscriberKey playerKey(UUID player) {
        return new SubscriptionLedger.SubscriberKey(player.toString());
    }

    public static SubscriptionLedger.ResourceKeyLike keyOf(ResourceKey<Level> dimension) {
        return new SubscriptionLedger.ResourceKeyLike(dimension.identifier().toString());
    }

    public static DimensionLookup serverLevels(MinecraftServer server) {
        return dimension -> {
            // An unparsable key yields null rather than an exception.
            Identifier id = Identifier.tryParse(dimension.value());
            if (id == null) return null;
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        };
    }

    /* ----- Internals -------------------------------------------------------- */

    private Applied reconcile(SubscriptionLedger.SubscriberKey viewer, ViewerState state) {
        // Snapshot of the views in insertion order, so the request does not see later edits to the
        // viewer's map.
        List<RemoteChunkPlanner.View> views = List.copyOf(state.views.values());
        RemoteChunkPlanner.Plan plan = planner.plan(new RemoteChunkPlanner.Request(
                new RemoteChunkPlanner.Viewer(viewer, state.dimension, state.camera),
                views,
                recursionBound,
                budgetChunks));

        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> desired = plan.chunksByDimension();
        // Old dimensions are kept so one the plan no longer mentions is applied with an empty set
        // and released. Example: last plan overworld {1,2}, new plan nether {7}: overworld
        // releases 1 and 2 unless others hold them, nether acquires 7.
        Set<SubscriptionLedger.ResourceKeyLike> dimensions = new LinkedHashSet<>(state.lastDesired.keySet());
        dimensions.addAll(desired.keySet());

        int acquired = 0;
        int released = 0;
        for (SubscriptionLedger.ResourceKeyLike dimension : dimensions) {
            SubscriptionLedger.Diff diff = ledger.apply(
                    viewer,
                    dimension,
                    desired.getOrDefault(dimension, Set.of()));
            for (SubscriptionLedger.ChunkRef ref : diff.added()) {
                sink.acquire(levels.levelOf(ref.dimension()), ref.packedPos(), ticketRadiusChunks);
                acquired++;
            }
            for (SubscriptionLedger.ChunkRef ref : diff.removed()) {
                sink.release(levels.levelOf(ref.dimension()), ref.packedPos(), ticketRadiusChunks);
                released++;
            }
        }
        // Stored after the ledger update so the next pass can release dimensions this plan drops.
        state.lastDesired = desired;

        acquiredThisTick += acquired;
        releasedThisTick += released;
        // Planned chunks add up over every reconcile in the tick, unlike the per-call maximum the
        // portal hooks report.
        plannedChunksThisTick += plan.chunkCount();
        droppedViewsThisTick += plan.droppedByBudget().size();
        return new Applied(acquired, released, plan.chunkCount(), plan.droppedByBudget());
    }

    private static final class ViewerState {
        private SubscriptionLedger.ResourceKeyLike dimension;
        private Vec3d camera = Vec3d.ZERO;
        private final Map<Identifier, RemoteChunkPlanner.View> views = new LinkedHashMap<>();
        /**
         * Starts empty so the first reconcile has nothing to release.
         */
        private Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> lastDesired = Map.of();
    }
}
