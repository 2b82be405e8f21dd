package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.mixin.PortalLevelExtractorAccess;
import com.melnevex.portals.mixin.smooth.SmoothLevelRendererAccess;
import com.melnevex.portals.mixin.smooth.SmoothOcclusionGraphAccess;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Objects;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sizes the view areas of portal-view renderers and grows them to vanilla's
 * grid when one becomes the main view.
 */
public final class PortalViewAreas {
    /** Whether portal views get a view area shaped to their portal. */
    public static final boolean SHAPED = TallView.flag("melnevex.portals.viewShape");

    /** Whether a nearby portal view is pre-seated at vanilla's grid before a crossing. */
    public static final boolean WARM = TallView.flag("melnevex.portals.warmCrossing");

    /** The stream reach a new entry starts with. */
    public static final int REQUESTED_RADIUS = 4;

    /** How long a grown graph keeps its previous frustum while its rebuild is pending. */
    static final long HOLD_NANOS = 500_000_000L;

    /** Farthest offer distance, in blocks, that gets warmed. */
    static final double WARM_BLOCKS = 16.0;

    /** Warming's time budget per frame, in nanoseconds. */
    static final long WARM_BUDGET_NANOS = 1_500_000L;

    /** Frames a warm view survives without being offered. */
    static final int WARM_KEEP_FRAMES = 300;

    /** Largest target grid, in sections, that may be warmed. */
    static final int WARM_MAX_SECTIONS = 250000;

    private PortalViewAreas() {
    }

    /**
     * The renderer's portal-view state. Read it through {@link #entry}; write it
     * only through this class.
     */
    public interface RendererHolder {
        @Nullable Entry melnevex$smoothEntry();

        void melnevex$setSmoothEntry(@Nullable Entry entry);
    }

    /**
     * A view area's portal-view size. Read it through {@link #area}; write it
     * only through {@link #adopt}.
     */
    public interface AreaHolder {
        @Nullable Area melnevex$smoothArea();

        void melnevex$setSmoothArea(@Nullable Area area);
    }

    /** Reads the section storage out of the view area it belongs to. */
    public interface SectionsHolder {
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> melnevex$smoothSections();
    }

    /** A renderer's portal-view state. */
    public static final class Entry {
        private static int nextId;

        /** A stable identity for logs. */
        final int id = ++nextId;

        final ClientLevel level;

        /** Whether this view is the one on screen. */
        volatile boolean main;

        /** The doorway's center while some portal shows this view; null until one does. */
        volatile @Nullable Vec3d anchor;

        /** The stream reach this view was last aimed with. */
        volatile int streamReach = PortalViewAreas.REQUESTED_RADIUS;

        Entry(ClientLevel level) {
            this.level = level;
        }

        public ClientLevel level() {
            return level;
        }

        public boolean main() {
            return main;
        }

        public @Nullable Vec3d anchor() {
            return anchor;
        }

        public int id() {
            return id;
        }
    }

    /** A view area's size together with the view it was sized for. */
    public record Area(PortalViewShape shape, Entry entry) {
    }

    /** Read during a vanilla {@code ViewArea} construction to seat and name its sections. */
    private record Grow(PortalViewShape shape, PortalGridPlan.Plan<SectionRenderDispatcher.RenderSection> plan,
            SectionRenderDispatcher dispatcher, SectionPos center) {

        /**
         * The section for a grid slot: the one the plan reuses there, or a fresh
         * section with the planned id at the slot's place.
         */
        SectionRenderDispatcher.RenderSection section(int slot) {
            // A slot the plan reuses keeps its existing section, so its compiled geometry and id
            // carry over into the grown grid.
            SectionRenderDispatcher.RenderSection kept = plan.reused()[slot];
            if (kept != null) {
                return kept;
            }
            var dispatcher = this.dispatcher;
            Objects.requireNonNull(dispatcher);
            return new SectionRenderDispatcher.RenderSection(dispatcher, plan.freshIds()[slot],
                    PortalGridPlan.placeOf(slot, shape, center.x(), center.z()));
        }
    }

    private static final ThreadLocal<Grow> GROWING = new ThreadLocal<>();

    /** The occlusion graph that keeps its previous frustum after a grow. */
    private static @Nullable SectionOcclusionGraph holding;

    /** When {@link #holding} stops holding. */
    private static long holdUntil;

    /** The renderer whose view was on screen last frame; comparing against it is how a world change shows itself. */
    private static @Nullable LevelRenderer lastMain;

    /** The warmed crossing, if any. Only the render thread may touch it. */
    private static @Nullable Warm warm;

    /** The nearest renderer offered for warming this frame. */
    private static @Nullable LevelRenderer warmOffer;

    private static double warmOfferDistance = Double.POSITIVE_INFINITY;

    /** Gives a new renderer its own portal-view state. */
    public static Entry register(LevelRenderer renderer, ClientLevel level, @Nullable PortalFrame doorway) {
        var entry = new Entry(level);
        if (doorway != null) {
            entry.anchor = doorway.center();
        }
        ((RendererHolder) renderer).melnevex$setSmoothEntry(entry);
        return entry;
    }

    /** The renderer's portal-view state, or null for a renderer this class never sized. */
    public static @Nullable Entry entry(@Nullable LevelRenderer renderer) {
        return renderer instanceof RendererHolder holder ? holder.melnevex$smoothEntry() : null;
    }

    /** A view area's size, or null when it is not one this class sized. */
    public static @Nullable Area area(@Nullable Object grid) {
        return grid instanceof AreaHolder holder ? holder.melnevex$smoothArea() : null;
    }

    /**
     * Invalidates the renderer's compiled geometry now and clears the
     * extractor's pending invalidate and reset requests.
     */
    public static void buildNow(LevelRenderer renderer, LevelExtractor extractor, ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        renderer.invalidateCompiledGeometry(level, mc.options, mc.gameRenderer.mainCamera(), mc.getBlockColors());
        var access = (PortalLevelExtractorAccess) extractor;
        access.melnevex$smoothSetInvalidateGeometry(false);
        access.melnevex$smoothSetResetRenderData(false);
    }

    /**
     * The shape a portal view should hold, or null to leave the view unshaped:
     * when shaping is off, or the view is the main one.
     */
    public static @Nullable PortalViewShape shapeFor(@Nullable Entry entry, int renderDistance) {
        if (!SHAPED || entry == null || entry.main) {
            return null;
        }
        Vec3d anchor = entry.anchor;
        Integer anchorRow = anchor == null ? null : Integer.valueOf(SectionPos.blockToSectionCoord(Mth.floor(anchor.y())));
        return PortalViewShape.portal(entry.streamReach, renderDistance, TallView.verticalReach(renderDistance),
                anchorRow, entry.level.getMinSectionY(), entry.level.getMaxSectionY());
    }

    /** Marks a view area as sized to this shape for this view, and records it when it is a {@code ViewArea}. */
    public static void adopt(Object grid, PortalViewShape shape, Entry entry) {
        ((AreaHolder) grid).melnevex$setSmoothArea(new Area(shape, entry));
        if (grid instanceof ViewArea) {
            PortalRenderMemory.shaped(entry, shape);
        }
    }

    /** The view area's true center: where its radius was measured from, which an anchored view has moved off the camera. */
    public static SectionPos center(@Nullable Area area, SectionPos camera) {
        if (area == null) {
            return camera;
        }
        Vec3d anchor = area.entry().anchor;
        if (anchor == null || area.entry().main) {
            return camera;
        }
        return SectionPos.of(SectionPos.blockToSectionCoord(Mth.floor(anchor.x())),
                area.shape().centerSectionY(), SectionPos.blockToSectionCoord(Mth.floor(anchor.z())));
    }

    /**
     * The camera a portal view's occlusion graph works from: a copy of the
     * given camera placed at the view's anchor, or the given camera itself for
     * the main view or a view without an anchor.
     */
    public static net.minecraft.client.renderer.state.level.CameraRenderState graphCamera(
            @Nullable ViewArea viewArea, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        Area area = area(viewArea);
        if (area == null || area.entry().main) {
            return camera;
        }
        Vec3d anchor = area.entry().anchor;
        if (anchor == null) {
            return camera;
        }
        var set = new net.minecraft.client.renderer.state.level.CameraRenderState();
        Vec3 pos = anchor.toMinecraft();
        set.pos = pos;
        set.blockPos = BlockPos.containing(pos);
        set.initialized = camera.initialized;
        set.smartCull = camera.smartCull;
        set.isFrustumCaptured = camera.isFrustumCaptured;
        set.cullFrustum = camera.cullFrustum;
        return set;
    }

    /** The vertical range of a portal view: at least its half height plus two rows. */
    public static int verticalRange(@Nullable ViewArea viewArea, int reach) {
        Area area = area(viewArea);
        if (area == null || area.entry().main) {
            return reach;
        }
        return Math.max(reach, area.shape().halfHeight() + 2);
    }

    /**
     * The range, in sections, the occlusion graph covers for a shaped view: at
     * least its radius and its half height plus two rows. Unshaped views pass
     * through untouched.
     */
    public static int octreeRange(@Nullable ViewArea viewArea, int range) {
        Area area = area(viewArea);
        if (area == null) {
            return range;
        }
        return Math.max(range, Math.max(area.shape().radius(), area.shape().halfHeight() + 2));
    }

    /**
     * The creator a new {@code ViewArea} builds its grid with. While a grown
     * view of the same size is being constructed it hands back the planned
     * sections instead of fresh ones.
     */
    public static RotatingSectionStorage.ValueCreator plannedCreator(int radius, int minY, int maxY,
                                                                     RotatingSectionStorage.ValueCreator creator) {
        Grow grow = GROWING.get();
        if (grow != null && grow.shape.radius() == radius
                && grow.shape.minSectionY() == minY && grow.shape.maxSectionY() == maxY) {
            // The radius and row bounds must all match the planned shape; any other ViewArea built
            // on this thread during a grow gets the ordinary creator.
            return (index, node) -> grow.section(index);
        }
        return creator;
    }

    /**
     * Whether this frame's culling should reuse the frustum it had: true while
     * the graph is held, its full rebuild has not finished and the hold has not
     * run out. Otherwise the hold ends.
     */
    public static boolean holdFrustum(SectionOcclusionGraph graph) {
        var holding = PortalViewAreas.holding;
        // Only the one graph grown last is ever held; every other graph culls with a fresh
        // frustum.
        if (holding == null || holding != graph) {
            return false;
        }
        var access = (SmoothOcclusionGraphAccess) graph;
        var pending = access.melnevex$smoothFullUpdateTask();
        // The rebuild counts as finished only once no full update is requested and the submitted
        // task has completed; a missing task keeps the hold until it times out.
        boolean fresh = !access.melnevex$smoothNeedsFullUpdate() && pending != null && pending.isDone();
        // The hold is at most HOLD_NANOS (half a second) past the grow, so a rebuild that never
        // completes cannot freeze culling.
        if (fresh || System.nanoTime() > holdUntil) {
            PortalViewAreas.holding = null;
            return false;
        }
        return true;
    }

    /**
     * Points a portal view at a doorway. When the held shape no longer serves
     * the shape {@link #shapeFor} wants, records the reshape, drops a warm
     * crossing of this renderer and has the extractor rebuild everything.
     */
    public static void aim(LevelRenderer renderer, LevelExtractor extractor, PortalFrame doorway, int streamReach) {
        Entry entry = entry(renderer);
        if (!SHAPED || entry == null || entry.main) {
            return;
        }
        Vec3d anchor = doorway.center();
        entry.anchor = anchor;
        entry.streamReach = streamReach;
        ViewArea viewArea = renderer.viewArea();
        Area area = area(viewArea);
        if (viewArea == null || area == null) {
            return;
        }
        PortalViewShape wanted = shapeFor(entry, Minecraft.getInstance().options.getEffectiveRenderDistance());
        if (wanted == null) {
            return;
        }
        int levelMin = entry.level.getMinSectionY();
        int levelMax = entry.level.getMaxSectionY();
        PortalViewShape current = area.shape();
        int anchorY = SectionPos.blockToSectionCoord(Mth.floor(anchor.y()));
        /*
         * Kept while the radius matches, the doorway's row is still served, and
         * a span holding every row is only kept if the wanted one does too.
         */
        boolean keep = current.radius() == wanted.radius()
                && current.keeps(anchorY, levelMin, levelMax)
                && (!current.holdsEveryRow(levelMin, levelMax) || wanted.holdsEveryRow(levelMin, levelMax));
        if (keep) {
            return;
        }
        PortalRenderMemory.reshaped(entry, current, wanted);
        // The warm crossing was seated for the old shape, so its sections and slot plan no longer
        // match and are dropped.
        if (warm != null && warm.renderer == renderer) {
            warm = null;
        }
        extractor.allChanged();
    }

    /**
     * Offers this renderer for warming at this camera distance; the nearest
     * offer of the frame is taken up by the next {@link #frame}.
     */
    public static void offerWarm(LevelRenderer renderer, double distance) {
        if (distance < warmOfferDistance) {
            warmOffer = renderer;
            warmOfferDistance = distance;
        }
    }

    /**
     * Per-frame driver: settles which view the player stands in, takes up the
     * nearest warm offer within range and spends the warming budget on it.
     */
    public static void frame(Minecraft mc, float partialTick) {
        LevelRenderer main = mc.levelRenderer;
        // A world change swaps mc.levelRenderer, so the renderer that was on screen loses its main
        // flag before the new one is checked.
        if (main != lastMain) {
            Entry displaced = entry(lastMain);
            if (displaced != null) {
                displaced.main = false;
            }
            lastMain = main;
        }
        Entry entry = entry(main);
        if (entry != null && !entry.main && mc.level != null && mc.levelExtractor != null) {
            // The player's eye is used only when the player is in the level being shown; otherwise
            // the camera position stands in.
            Vec3 eye = mc.player != null && mc.player.level() == mc.level
                    ? mc.player.getEyePosition(partialTick) : mc.gameRenderer.mainCamera().position();
            becomeMain(main, mc.levelExtractor, eye);
        }

        // Offers farther than WARM_BLOCKS are discarded, and the offer state is cleared every
        // frame, even with warming off, so a stale offer never carries over.
        var offer = warmOfferDistance <= WARM_BLOCKS ? warmOffer : null;
        warmOffer = null;
        warmOfferDistance = Double.POSITIVE_INFINITY;
        if (!WARM || !SHAPED) {
            return;
        }
        if (offer != null) {
            // A new nearest renderer replaces the warm crossing; the same renderer keeps its
            // progress.
            if (warm == null || warm.renderer != offer) {
                warm = Warm.start(offer, mc);
            }
            if (warm != null) {
                warm.seen();
            }
        }
        // step returns false once the view went unoffered too long or its grid or dispatcher
        // changed.
        if (warm != null && !warm.step(WARM_BUDGET_NANOS)) {
            warm = null;
        }
    }

    /**
     * Makes this renderer the main view and grows its shaped view area to
     * vanilla's grid, reusing the sections it already has and a matching warm
     * crossing. When it cannot grow, the extractor rebuilds everything instead.
     */
    public static void becomeMain(LevelRenderer renderer, LevelExtractor extractor, Vec3 cameraPos) {
        Entry entry = entry(renderer);
        if (entry == null) {
            return;
        }
        // The previous main view is demoted here too, since becomeMain can be called outside
        // frame.
        if (lastMain != renderer) {
            Entry displaced = entry(lastMain);
            if (displaced != null) {
                displaced.main = false;
            }
        }
        entry.main = true;
        lastMain = renderer;
        ViewArea old = renderer.viewArea();
        Area area = area(old);
        if (old == null || area == null) {
            return;
        }
        var dispatcher = renderer.sectionRenderDispatcher();
        var level = entry.level;
        Minecraft mc = Minecraft.getInstance();
        int renderDistance = mc.options.getEffectiveRenderDistance();
        PortalViewShape target = PortalViewShape.vanilla(renderDistance, level.getMinSectionY(), level.getMaxSectionY());
        var oldTracker = ((PortalLevelExtractorAccess) extractor).melnevex$smoothTracker();
        // Growing needs a dispatcher, a tracker to copy dirty states from, and an old shape inside
        // vanilla's grid; otherwise a full rebuild is the fallback.
        if (dispatcher == null || oldTracker == null || !area.shape().fitsIn(target)) {
            extractor.allChanged();
            return;
        }
        long started = System.nanoTime();
        SectionPos center = SectionPos.of(cameraPos);
        SectionOcclusionGraph graph = renderer.sectionOcclusionGraph();
        // The old grid's sections are collected and reset below, so any rebuild still walking them
        // must finish first.
        waitForRebuild(graph);
        var existing = new Long2ObjectOpenHashMap<SectionRenderDispatcher.RenderSection>();
        var built = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<SectionRenderDispatcher.RenderSection, Boolean>());
        ((SectionsHolder) old).melnevex$smoothSections().forEach(section -> {
            existing.put(section.getSectionNode(), section);
            built.add(section);
        });
        // A warm crossing prepared for exactly this grid supplies the sections the old grid lacks.
        var prefilled = warm != null && warm.fits(renderer, dispatcher, old, target) ? warm : null;
        warm = null;
        if (prefilled != null) {
            // putIfAbsent keeps the old grid's section wherever both have one for the same node.
            prefilled.sections.forEach((node, section) -> existing.putIfAbsent(node, section));
        }
        var plan = PortalGridPlan.plan(target, center.x(), center.z(),
                existing::get, section -> section.index, SectionRenderDispatcher.RenderSection[]::new);
        // Lets plannedCreator hand the planned sections to the ViewArea constructor.
        GROWING.set(new Grow(target, plan, dispatcher, center));
        ViewArea grown;
        try {
            grown = new ViewArea(dispatcher, level.getMinY(), level.getMaxY(),
                    level.getMinSectionY(), level.getMaxSectionY(), renderDistance, graph);
        } finally {
            // Cleared in finally so a failed construction cannot leave later ViewAreas on this
            // thread picking up planned sections.
            GROWING.remove();
        }
        grown.repositionCamera(center);
        var placed = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<SectionRenderDispatcher.RenderSection, Boolean>());
        for (var section : plan.reused()) {
            if (section != null) {
                placed.add(section);
            }
        }
        // Old sections the new grid does not reuse are released.
        for (var section : built) {
            if (!placed.contains(section)) {
                // Sections left out of the plan would otherwise hold their compiled buffers with
                // no grid referring to them.
                section.reset();
            }
        }
        var tracker = (prefilled != null && prefilled.tracker != null)
                ? prefilled.tracker : new SectionUpdateTracker(level, renderDistance);
        tracker.repositionCamera(center);
        // Reused sections that were clean on the old tracker stay clean on the new one.
        for (var section : built) {
            if (!placed.contains(section)) {
                continue;
            }
            long node = section.getSectionNode();
            var before = oldTracker.getDirtyState(node);
            var after = tracker.getDirtyState(node);
            // Both states must belong to this node, as the tracker may hold a different section at
            // that slot after repositioning; only a clean old state is copied, so dirty ones stay
            // dirty.
            if (before != null && after != null
                    && before.getSectionNode() == node && after.getSectionNode() == node
                    && !before.isDirty()) {
                after.setNotDirty();
            }
        }
        ((SmoothLevelRendererAccess) renderer).melnevex$smoothSetViewArea(grown);
        ((PortalLevelExtractorAccess) extractor).melnevex$smoothSetTracker(tracker);
        // waitAndReset points the graph at the grown grid; holding it keeps last frame's frustum
        // until the rebuild catches up, avoiding a frame of missing sections.
        graph.waitAndReset(grown);
        holding = graph;
        holdUntil = System.nanoTime() + HOLD_NANOS;
        PortalRenderMemory.grew(entry, area.shape(), target, plan.kept(), prefilled != null,
                System.nanoTime() - started);
    }

    /** Blocks until the graph's in-flight full rebuild, if any, has finished. */
    private static void waitForRebuild(SectionOcclusionGraph graph) {
        Future<?> running = ((SmoothOcclusionGraphAccess) graph).melnevex$smoothFullUpdateTask();
        if (running == null) {
            return;
        }
        try {
            running.get();
        } catch (Exception failure) {
            MelneVexPortals.LOGGER.debug("A visibility rebuild failed before a portal grid grew", failure);
        }
    }

    /** Drops the hold and everything per-session. */
    public static void reset() {
        holding = null;
        lastMain = null;
        warm = null;
        warmOffer = null;
        warmOfferDistance = Double.POSITIVE_INFINITY;
    }

    /**
     * A portal view being pre-seated at vanilla's grid, a slice per frame, so
     * that a crossing into it can reuse the sections.
     */
    private static final class Warm {
        final LevelRenderer renderer;
        final SectionRenderDispatcher dispatcher;
        final ViewArea from;
        final PortalViewShape fromShape;
        final PortalViewShape target;
        final SectionPos center;
        final ClientLevel level;
        final int renderDistance;

        /** Fresh sections keyed by their place in the target grid. */
        final Long2ObjectOpenHashMap<SectionRenderDispatcher.RenderSection> sections =
                new Long2ObjectOpenHashMap<>();

        /** Built once every slot of the target grid has been considered. */
        @Nullable SectionUpdateTracker tracker;

        /** Next grid slot to consider, and the next free section id past those of {@link #from}. */
        int cursor;
        int nextId;

        /** Frames since this view was last offered. */
        int unseenFrames;

        private Warm(LevelRenderer renderer, SectionRenderDispatcher dispatcher, ViewArea from,
                     PortalViewShape fromShape, PortalViewShape target, SectionPos center,
                     ClientLevel level, int renderDistance) {
            this.renderer = renderer;
            this.dispatcher = dispatcher;
            this.from = from;
            this.fromShape = fromShape;
            this.target = target;
            this.center = center;
            this.level = level;
            this.renderDistance = renderDistance;
            // Fresh ids start past the old grid's ids so no two sections share one; step stops
            // issuing ids at the target's section count.
            this.nextId = from.size();
        }

        /** Starts warming this renderer, or null when it cannot be warmed. */
        static @Nullable Warm start(LevelRenderer renderer, Minecraft mc) {
            Entry entry = entry(renderer);
            ViewArea from = renderer.viewArea();
            Area area = area(from);
            var dispatcher = renderer.sectionRenderDispatcher();
            if (entry == null || entry.main || entry.anchor == null
                    || from == null || area == null || dispatcher == null) {
                return null;
            }
            int renderDistance = mc.options.getEffectiveRenderDistance();
            PortalViewShape target =
                    PortalViewShape.vanilla(renderDistance, entry.level.getMinSectionY(),
                            entry.level.getMaxSectionY());
            // Grids above WARM_MAX_SECTIONS (250000) are not warmed, bounding the sections held
            // ahead of a crossing that may never come.
            if (!area.shape().fitsIn(target) || target.sections() > WARM_MAX_SECTIONS) {
                return null;
            }
            // The warm grid is centered where the view area's radius is measured from, the
            // anchor's column at the shape's middle row.
            SectionPos center = PortalViewAreas.center(area, SectionPos.of(entry.anchor.toMinecraft()));
            return new Warm(renderer, dispatcher, from, area.shape(), target, center,
                    entry.level, renderDistance);
        }

        /** Marks this view as offered again this frame. */
        void seen() {
            unseenFrames = 0;
        }

        /** Whether this warm view was prepared for exactly this renderer, dispatcher, grid and target. */
        boolean fits(LevelRenderer renderer, SectionRenderDispatcher dispatcher, ViewArea from,
                     PortalViewShape target) {
            return this.renderer == renderer && this.dispatcher == dispatcher
                    && this.from == from && this.target.equals(target);
        }

        /**
         * Seats fresh sections for target slots the old grid does not hold,
         * until done or out of budget, then builds the tracker.
         *
         * @return false when this warm view should be dropped
         */
        boolean step(long budgetNanos) {
            unseenFrames++;
            if (unseenFrames > WARM_KEEP_FRAMES || renderer.viewArea() != from
                    || renderer.sectionRenderDispatcher() != dispatcher) {
                return false;
            }
            int size = target.sections();
            // The tracker is built only after every slot is considered, so fits plus a non-null
            // tracker means a complete warm grid.
            if (cursor >= size) {
                if (tracker == null) {
                    tracker = new SectionUpdateTracker(level, renderDistance);
                    tracker.repositionCamera(center);
                }
                return true;
            }
            long deadline = System.nanoTime() + budgetNanos;
            int ax = center.x();
            int az = center.z();
            while (cursor < size) {
                long node = PortalGridPlan.placeOf(cursor++, target, ax, az);
                // Cells of the old grid keep the sections it already has.
                boolean held = Math.abs(SectionPos.x(node) - ax) <= fromShape.radius()
                        && Math.abs(SectionPos.z(node) - az) <= fromShape.radius()
                        && SectionPos.y(node) >= fromShape.minSectionY()
                        && SectionPos.y(node) <= fromShape.maxSectionY();
                if (!held && nextId < size) {
                    sections.put(node, new SectionRenderDispatcher.RenderSection(dispatcher, nextId++, node));
                }
                // The clock is read once every 256 slots to keep timing cheap; a slice may overrun
                // the budget by up to that many slots.
                if ((cursor & 0xFF) == 0 && System.nanoTime() > deadline) {
                    break;
                }
            }
            return true;
        }
    }

    public static @Nullable ClientLevel levelOf(@Nullable LevelRenderer renderer) {
        Entry entry = entry(renderer);
        return entry == null ? null : entry.level;
    }
}
