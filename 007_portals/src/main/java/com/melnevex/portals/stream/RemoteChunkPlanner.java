package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Multi-view planning for the remote-world controller: per-viewer coverage under a bounded recursion depth and a bounded chunk
 * budget, with importance-ordered dropping.
 *
 * <p>{@link ChunkCoverage} is single-view. This planner sits on top of it: it asks each candidate view for its tiered span ({@link #chunksFor}), then keeps only the views the recursion bound and chunk budget still allow, dropping the lowest-importance views when the budget binds. Importance is the aperture area damped by distance and recursion depth: a near, shallow, large window drops last.
 *
 * <p>Dropping is deterministic: equal importance is broken by portal id, and the {@link Plan} names which views were dropped.
 *
 * <p>The budget costs a view by its chunks not already planned in its destination dimension, so a second view onto an already covered area adds only its new chunks.
 */
public final class RemoteChunkPlanner {
    /**
     * Default recursion bound: views up to depth 1 are planned; deeper ones are dropped.
     */
    public static final int DEFAULT_RECURSION_BOUND = 1;

    /**
     * Hard clamp on the recursion bound.
     */
    public static final int MAX_RECURSION_BOUND = 4;

    /**
     * Default shared chunk budget for all kept views.
     */
    public static final int DEFAULT_BUDGET_CHUNKS = 4096;

    /**
     * Hard clamp on the shared chunk budget.
     */
    public static final int MAX_BUDGET_CHUNKS = 65536;

    private final ChunkCoverage.Policy policy;

    /**
     * Planner with the default tiering policy.
     */
    public RemoteChunkPlanner() {
        this(ChunkCoverage.Policy.DEFAULT);
    }

    /**
     * Planner with an explicit tiering policy.
     */
    public RemoteChunkPlanner(ChunkCoverage.Policy policy) {
        this.policy = policy;
    }

    /**
     * One portal view a viewer wants streamed: which destination, its aperture, and its recursion depth.
     *
     * @param destination        dimension to stream.
     * @param frame              aperture; provides the footprint, the aperture area and the chunk extent.
     * @param depth              portal-recursion depth; {@code > recursionBound} is dropped.
     * @param viewDistanceChunks per-view distance cap; the aperture-derived view distance further bounds the span.
     * @param viewerDistanceBlocks explicit viewer distance; {@code NaN} means measure from the camera to the frame center.
     */
    public record View(Identifier portalId, SubscriptionLedger.ResourceKeyLike destination, PortalFrame frame, int depth,
                       int viewDistanceChunks, double viewerDistanceBlocks) {
        public View {
            if (portalId == null || destination == null || frame == null) {
                throw new IllegalArgumentException("a view needs a portal id, a destination and a frame");
            }
            if (depth < 0 || viewDistanceChunks < 0) {
                throw new IllegalArgumentException("view depth and view distance must not be negative");
            }
            if (!Double.isNaN(viewerDistanceBlocks) && (!Double.isFinite(viewerDistanceBlocks) || viewerDistanceBlocks < 0)) {
                throw new IllegalArgumentException("explicit viewer distance must be finite and non-negative");
            }
        }

        /**
         * View whose viewer distance is measured from the camera.
         */
        public View(Identifier portalId, SubscriptionLedger.ResourceKeyLike destination, PortalFrame frame, int depth, int viewDistanceChunks) {
            this(portalId, destination, frame, depth, viewDistanceChunks, Double.NaN);
        }

        /**
         * Depth-0 view whose viewer distance is measured from the camera.
         */
        public static View of(Identifier portalId, SubscriptionLedger.ResourceKeyLike destination, PortalFrame frame, int viewDistanceChunks) {
            return new View(portalId, destination, frame, 0, viewDistanceChunks);
        }
    }

    /**
     * One viewer the plan is for: the ledger subscriber key, its current dimension, and its camera position used for importance and view distance.
     */
    public record Viewer(SubscriptionLedger.SubscriberKey viewer, SubscriptionLedger.ResourceKeyLike dimension, Vec3d camera) {
        public Viewer {
            if (viewer == null || dimension == null || camera == null) {
                throw new IllegalArgumentException("a viewer needs a key, a dimension and a camera position");
            }
        }
    }

    /**
     * A full planning request: the viewer's candidate views plus the recursion bound and chunk budget.
     */
    public record Request(Viewer viewer, List<View> views, int recursionBound, int budgetChunks) {
        public Request {
            if (viewer == null || views == null) {
                throw new IllegalArgumentException("a request needs a viewer and a view list");
            }
            // The defensive copy keeps later edits to the caller's list from changing the plan.
            // List.copyOf also rejects null elements.
            views = List.copyOf(views);
        }

        /**
         * Request with the default recursion bound and chunk budget.
         */
        public static Request of(Viewer viewer, List<View> views) {
            return new Request(viewer, views, DEFAULT_RECURSION_BOUND, DEFAULT_BUDGET_CHUNKS);
        }
    }

    /**
     * The bounded plan and its accounting.
     *
     * @param chunksByDimension the kept views' chunk spans grouped by dimension.
     * @param droppedByBudget   views dropped because accepting them would exceed the chunk budget.
     * @param dropped           every view left out (over-budget, over the recursion bound or empty).
     */
    public record Plan(SubscriptionLedger.SubscriberKey viewer,
                       Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> chunksByDimension, List<Identifier> planned,
                       List<Identifier> dropped, List<Identifier> droppedByBudget, int chunkCount) {
        public Plan {
            Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> copy = new LinkedHashMap<>();
            // Each set is copied and wrapped, so the caller's planning sets cannot change the
            // published plan.
            chunksByDimension.forEach((dimension, chunks) -> copy.put(dimension, Collections.unmodifiableSet(new LinkedHashSet<>(chunks))));
            chunksByDimension = Collections.unmodifiableMap(copy);
            planned = List.copyOf(planned);
            dropped = List.copyOf(dropped);
            droppedByBudget = List.copyOf(droppedByBudget);
        }

        /**
         * Chunk span planned for one dimension (empty if that dimension has no kept view).
         */
        public Set<Long> chunks(SubscriptionLedger.ResourceKeyLike dimension) {
            return this.chunksByDimension.getOrDefault(dimension, Set.of());
        }

        public Set<SubscriptionLedger.ResourceKeyLike> dimensions() {
            return this.chunksByDimension.keySet();
        }

        public boolean isDropped(Identifier portalId) {
            return this.dropped.contains(portalId);
        }
    }

    /**
     * Plans one viewer's candidate set: orders by descending importance, then greedily keeps each view whose chunk additions still fit the budget, dropping the rest. Deterministic and bounded.
     */
    public Plan plan(Request request) {
        Viewer viewer = request.viewer();
        // Out-of-range budgets and bounds are clamped, not rejected. A negative budget behaves as
        // zero, so every non-empty view is dropped by budget.
        int budget = Math.clamp(request.budgetChunks(), 0, MAX_BUDGET_CHUNKS);
        int bound = Math.clamp(request.recursionBound(), 0, MAX_RECURSION_BOUND);
        // Descending importance, portal-id tie-break.
        List<View> ordered = new ArrayList<>(request.views());
        // Ties in importance fall back to the portal id string, which keeps the order, and so the
        // dropping, repeatable for equal inputs.
        ordered.sort(Comparator.<View>comparingDouble(view -> importance(view, viewer.camera())).reversed().thenComparing(view -> view.portalId().toString()));
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> byDimension = new LinkedHashMap<>();
        List<Identifier> planned = new ArrayList<>();
        List<Identifier> dropped = new ArrayList<>();
        List<Identifier> droppedByBudget = new ArrayList<>();
        int chunkCount = 0;
        for (View view : ordered) {
            // A depth check comes before computing coverage, so views that are too deep cost no
            // chunk work.
            if (view.depth() > bound) {
                // Beyond the recursion bound: not streamed.
                dropped.add(view.portalId());
                continue;
            }
            Set<Long> wanted = chunksFor(view, viewer.camera());
            if (wanted.isEmpty()) {
                dropped.add(view.portalId());
                continue;
            }
            Set<Long> already = byDimension.getOrDefault(view.destination(), Set.of());
            Set<Long> fresh = new HashSet<>(wanted);
            fresh.removeAll(already);
            // Cost only the chunks not yet planned in this dimension, so overlapping views
            // onto the same destination share their common chunks.
            if (chunkCount + fresh.size() > budget) {
                dropped.add(view.portalId());
                droppedByBudget.add(view.portalId());
                continue;
            }
            Set<Long> merged = new LinkedHashSet<>(already);
            // The merge adds the wanted chunks rather than only the fresh ones. Both give the same
            // set, since the already-planned chunks are present.
            merged.addAll(wanted);
            byDimension.put(view.destination(), merged);
            chunkCount += fresh.size();
            planned.add(view.portalId());
        }
        return new Plan(viewer.viewer(), byDimension, planned, dropped, droppedByBudget, chunkCount);
    }

    /**
     * Tiered chunk span for one view: the {@link ChunkCoverage#coverage(PortalFrame, ChunkCoverage.Policy, int)} span at the smaller of the view's own distance cap and the aperture- and distance-derived view distance.
     */
    public Set<Long> chunksFor(View view, Vec3d camera) {
        double distance = this.distanceFor(view, camera);
        // The granted distance is the smaller of the view's own cap and the derived distance, so
        // either one can shrink the span.
        int granted = Math.min(view.viewDistanceChunks(), ChunkCoverage.viewDistanceFor(view.frame(), this.policy, distance));
        return ChunkCoverage.coverage(view.frame(), this.policy, granted);
    }

    /**
     * Importance used for dropping: the aperture area damped by viewer distance and recursion depth.
     */
    public double importance(View view, Vec3d camera) {
        return importance(view, camera, this.policy);
    }

    public static double importance(View view, Vec3d camera, ChunkCoverage.Policy policy) {
        double distance = distanceFor(view, camera);
        // With the default 256-block far reference, a viewer 256 blocks away halves importance,
        // and each recursion level divides it further: depth 1 halves it again.
        double distancePenalty = 1.0 + distance / policy.farViewDistanceBlocks();
        double depthPenalty = 1.0 + view.depth();
        return view.frame().apertureArea() / (distancePenalty * depthPenalty);
    }

    private static double distanceFor(View view, Vec3d camera) {
        // NaN marks "measure from the camera". The View constructor rejects any other non-finite
        // or negative value.
        return Double.isNaN(view.viewerDistanceBlocks())
            ? view.frame().center().subtract(camera).length()
            : view.viewerDistanceBlocks();
    }

    public ChunkCoverage.Policy policy() {
        return this.policy;
    }
}
