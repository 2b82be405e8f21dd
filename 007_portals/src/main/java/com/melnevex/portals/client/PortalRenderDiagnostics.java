/*
 * Collects process-wide counters about recursive portal rendering, plus an optional bounded list
 * of text records when the renderDebug system property is set. PortalRenderScope supplies the
 * active view. viewEntered resets the per-view draw counters, and the draw hooks count only while
 * a view is open. skyRedirect compares the bound projection buffer with the view's perspective and
 * clipped buffers, and frame tallies frames and flags scopes left open. summary and drawReport
 * format the counters. reset clears the frame-level counters but leaves the draw counters to
 * viewEntered.
 */
package com.melnevex.portals.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * Counters and optional verbose records for recursive portal rendering.
 */
public final class PortalRenderDiagnostics {
    private static final String ENABLE_PROPERTY = "melnevex.portals.renderDebug";
    private static final String SKY_PROPERTY = "melnevex.portals.skyDebug";
    /**
     * Read once at class load through Boolean.getBoolean, so the property must be set when the JVM
     * starts; changing it later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean(ENABLE_PROPERTY);
    private static final boolean SKY_ENABLED = ENABLED || Boolean.getBoolean(SKY_PROPERTY);
    /**
     * Cap on stored record lines; frame trims the oldest lines beyond it.
     */
    private static final int MAX_FRAME_RECORDS = 256;

    private static final List<String> frameRecords = new ArrayList<>();
    private static int skyRedirects;
    private static int skyPerspectiveSelected;
    private static int skyProjectionMismatches;
    private static int skyClippedSelected;
    private static int scopeViolations;
    private static long frames;
    private static long skippedFrames;
    private static int depthPeak;
    /**
     * Set to clipped only by viewEntered when ENABLED is true; otherwise it stays empty, and
     * summary prints an empty lastProjection.
     */
    private static String lastSelection = "";

    /** Draws recorded since the last portal view was entered. */
    private static long drawCalls;
    private static long drawnVertices;
    private static long drawnIndices;
    private static long plainDrawCalls;
    private static long indexedDrawCalls;
    private static long multiDrawCalls;
    private static long terrainDrawCalls;
    private static long indirectDrawCalls;
    private static boolean drawMixinApplied;

    /**
     * Volatile, unlike the other counters, so a write on one thread is seen by readers on other
     * threads.
     */
    private static volatile boolean SKY_MIXIN_APPLIED;

    private PortalRenderDiagnostics() {
    }

    public static boolean enabled() {
        return ENABLED;
    }
    public static boolean skyRenderObserved() {
        return skyRedirects > 0;
    }

    public static int skyRenderCount() {
        return skyRedirects;
    }
    public static int scopeViolations() {
        return scopeViolations;
    }

    public static boolean skyMixinApplied() {
        return SKY_MIXIN_APPLIED;
    }

    public static void markSkyMixinApplied() {
        SKY_MIXIN_APPLIED = true;
    }

    /** Records one redirected sky render and checks which projection is bound for it. */
    public static void skyRedirect() {
        skyRedirects++;

        // Without an active view there is nothing to compare against, so only the redirect count
        // changes.
        PortalRenderScope.ViewState view = PortalRenderScope.active();

        if (view == null) {
            return;
        }

        // Compared by reference: the slice bound now must be the very object stored in the view
        // state, which is the object that usePerspectiveProjection binds.
        GpuBufferSlice selected = RenderSystem.getProjectionMatrixBuffer();
        boolean perspectiveSelected = selected == view.perspectiveBuffer();

        if (perspectiveSelected) {
            skyPerspectiveSelected++;
        } else {
            skyProjectionMismatches++;
        }

        // Checked separately from the perspective test, so a mismatch with some third buffer
        // raises skyProjectionMismatches without raising skyClippedSelected.
        if (selected == view.clippedBuffer()) {
            skyClippedSelected++;
        }

        // Only a mismatch seen while scopeViolations is still zero is counted and logged here;
        // later mismatches only raise skyProjectionMismatches.
        if (scopeViolations == 0 && !perspectiveSelected) {
            scopeViolations++;
            if (ENABLED) {
                record(
                        "sky projection mismatch: view=" + view.viewId()
                                + " dimension=" + view.dimension()
                                + " target=" + identity(view.target())
                                + " selected=clipped, expected=perspective"
                );
            }
        }

        // Per-redirect records are written only in verbose mode; there can be many of them, and
        // they fill the record list between frame trims.
        if (ENABLED && SKY_ENABLED) {
            record(
                    "sky view=" + view.viewId()
                            + " dimension=" + view.dimension()
                            + " target=" + identity(view.target())
                            + " projection=" + (perspectiveSelected ? "perspective" : "clipped")
                            + " scopeDepth=" + PortalRenderScope.depth()
            );
        }
    }

    /**
     * Draw hooks. They only count while a portal view is open, so the host
     * game's own frame is not counted.
     */
    public static void draw(int vertexCount) {
        // Gated on this thread's scope stack, so draws outside any portal view leave the counters
        // untouched.
        if (!PortalRenderScope.inView()) {
            return;
        }
        drawCalls++;
        plainDrawCalls++;
        drawnVertices += vertexCount;
    }

    public static void drawIndexed(int indexCount) {
        if (!PortalRenderScope.inView()) {
            return;
        }
        drawCalls++;
        indexedDrawCalls++;
        drawnIndices += indexCount;
    }

    public static void multiDraw(int drawCount) {
        if (!PortalRenderScope.inView()) {
            return;
        }
        drawCalls++;
        multiDrawCalls++;
        // The draw count is added to drawnIndices, as indirectDraw also does.
        drawnIndices += drawCount;
    }

    /** Counts one terrain draw together with the indices it submitted. */
    public static void terrainDraw(int drawCount, int indices) {
        if (!PortalRenderScope.inView()) {
            return;
        }
        drawCalls++;
        terrainDrawCalls++;
        drawnIndices += indices;
    }

    public static void batchedTerrainDraw(int batches, int indices) {
        if (!PortalRenderScope.inView()) {
            return;
        }
        // Counts each batch as a call, so batchedTerrainDraw(3, 900) adds 3 calls, 3 terrain calls
        // and 900 indices, while terrainDraw adds one call whatever its drawCount.
        drawCalls += batches;
        terrainDrawCalls += batches;
        drawnIndices += indices;
    }

    /** Counts one indirect draw command. */
    public static void indirectDraw(int drawCount) {
        if (!PortalRenderScope.inView()) {
            return;
        }
        drawCalls++;
        indirectDrawCalls++;
        drawnIndices += drawCount;
    }

    public static void markDrawMixinApplied() {
        if (!drawMixinApplied) {
            drawMixinApplied = true;
        }
    }

    public static String drawReport() {
        return "calls=" + drawCalls
                + " vertices=" + drawnVertices
                + " indices=" + drawnIndices
                + " plain=" + plainDrawCalls
                + " indexed=" + indexedDrawCalls
                + " multi=" + multiDrawCalls
                + " terrain=" + terrainDrawCalls
                + " indirect=" + indirectDrawCalls
                + " hook=" + (drawMixinApplied ? "woven" : "NOT-WOVEN");
    }
    /**
     * Zeroes the draw counters on every view entry, nested ones included, so drawReport covers
     * only the draws since the most recent view was entered.
     */
    public static void viewEntered(PortalRenderScope.ViewState view) {
        drawCalls = 0;
        drawnVertices = 0;
        drawnIndices = 0;
        plainDrawCalls = 0;
        indexedDrawCalls = 0;
        multiDrawCalls = 0;
        terrainDrawCalls = 0;
        indirectDrawCalls = 0;
        // The counters above are reset even when verbose output is off.
        if (!ENABLED) {
            return;
        }
        record(
                "view=" + view.viewId()
                        + " dimension=" + view.dimension()
                        + " target=" + identity(view.target())
                        + " texture=" + System.identityHashCode(view.target().getColorTextureView())
                        + " projection=clipped"
                        + " scopeDepth=" + PortalRenderScope.depth()
                        + " camera=" + format(view.camera().position())
        );
        lastSelection = "clipped";
    }

    public static void viewLeft() {
        if (ENABLED) {
            record("view left, scopeDepth=" + PortalRenderScope.depth());
        }
    }

    public static void frame(
            long engineFrame,
            int views,
            int pixels,
            boolean predicted,
            boolean aborted
    ) {
        frames++;
        // Copies the scope's running maximum, which PortalRenderScope.reset does not clear, so
        // depthPeak is not limited to this frame.
        depthPeak = PortalRenderScope.maximumDepth();
        // A scope still open at frame end counts as a violation; aborted frames are exempt.
        if (!aborted && PortalRenderScope.inView()) {
            scopeViolations++;
            if (ENABLED) {
                record("frame " + engineFrame + " ended with an open render scope, depth=" + PortalRenderScope.depth());
            }
        }
        if (ENABLED) {
            record(
                    "frame " + engineFrame
                            + " views=" + views
                            + " pixels=" + pixels
                            + " predicted=" + predicted
                            + " aborted=" + aborted
                            + " depthPeak=" + depthPeak
            );
            // Trims after writing, so the list holds at most 256 lines. skippedFrames counts trim
            // events, not dropped lines: with 256 lines stored and two added by this call, the
            // first two lines are removed and the count rises by 1.
            if (frameRecords.size() > MAX_FRAME_RECORDS) {
                frameRecords.subList(0, frameRecords.size() - MAX_FRAME_RECORDS).clear();
                skippedFrames += 1L;
            }
        }
    }

    public static String summary() {
        return "portal render diagnostics: skyMixin=" + (SKY_MIXIN_APPLIED ? "woven" : "NOT-WOVEN")
                + " frames=" + frames
                + " skyRedirects=" + skyRedirects
                + " skyPerspectiveSelected=" + skyPerspectiveSelected
                + " skyClippedSelected=" + skyClippedSelected
                + " skyProjectionMismatch=" + skyProjectionMismatches
                + " scopeViolations=" + scopeViolations
                + " depthPeak=" + depthPeak
                + " lastProjection=" + lastSelection
                + (skippedFrames > 0L ? " droppedRecords=" + skippedFrames : "")
                + (ENABLED ? "" : " (verbose with -Dhardhoof.portals.renderDebug=true)");
    }

    public static List<String> records() {
        // Returns an immutable snapshot, so callers cannot alter the stored list and later records
        // do not appear in it.
        return List.copyOf(frameRecords);
    }

    /**
     * Leaves the draw counters and drawMixinApplied unchanged; viewEntered is what resets the draw
     * counters.
     */
    public static void reset() {
        frameRecords.clear();
        skyRedirects = 0;
        skyPerspectiveSelected = 0;
        skyProjectionMismatches = 0;
        skyClippedSelected = 0;
        scopeViolations = 0;
        frames = 0L;
        skippedFrames = 0L;
        depthPeak = 0;
        lastSelection = "";
    }

    private static void record(String line) {
        frameRecords.add(line);
    }

    /**
     * Class simple name plus hex identity hash, or none for null.
     */
    private static String identity(Object value) {
        return value == null
                ? "none"
                : value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    private static String format(Vec3 position) {
        return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", position.x(), position.y(), position.z());
    }
}
