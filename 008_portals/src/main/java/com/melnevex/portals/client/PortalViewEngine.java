/*
 * Renders what lies beyond each visible open portal into offscreen targets every frame, then draws
 * those images into the portal apertures of the scene that contains them. prepare resets per-frame
 * state, and renderViews picks visible endpoints nearest first. For each one, renderRemote draws
 * the destination with a borrowed renderer and extractor, rendering portals seen inside that view
 * before the view itself. Finished views are grouped into a CompositeBatch, which onOpaqueFeatures
 * draws when the matching level renderer reaches its opaque stage; compositeMain can cover the
 * window with one target. The drawing flag, activeRemoteRenderer and activeRemoteBatch tell
 * onOpaqueFeatures which case applies, and the shared projection, fog, global-settings uniform and
 * lightmap are saved and put back around every view.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.mixin.PortalLevelExtractorAccess;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.ChunkCoverage;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * One instance holds all per-frame portal rendering state. mainBatch exists for the player's
 * opaque stage only after prepare has run, and close frees the pooled targets, projection and fog
 * buffers, lightmaps and vertex buffers.
 */
public final class PortalViewEngine implements AutoCloseable {
    /** Total distinct views allowed per frame across the whole rendered tree. */
    private static final int MAX_VIEWS = 8;

    /** Nesting limit. */
    private static final int MAX_DEPTH = 2;

    /** Portal-view pixels may not exceed this many full-window areas. */
    private static final int WINDOW_BUDGET = 4;
    /** Number of top-level views rendered at full resolution. */
    private static final int FULL_RESOLUTION_VIEWS = 2;
    private static final long STALLED_FRAMES_BEFORE_RELOAD = 100L;
    private static final long MAX_TERRAIN_RELOADS = 2L;
    /** On by default; the system property melnevex.portals.clip=false turns it off. */
    private static volatile boolean obliqueClipEnabled =
            !"false".equals(System.getProperty("melnevex.portals.clip", "true"));

    public static boolean obliqueClipEnabled() {
        return obliqueClipEnabled;
    }

    /** Returns the new state. */
    public static boolean setObliqueClip(boolean enabled) {
        obliqueClipEnabled = enabled;
        return obliqueClipEnabled;
    }

    /**
     * Supplies the per-dimension contexts and the renderer/extractor slots that views borrow, and
     * receives the frame number for slot sweeping and lookup.
     */
    private final PortalWorldRuntime runtime;
    /**
     * Source of portal endpoints and of each endpoint's partner; renderViews filters endpoints by
     * dimension, open state and visibility.
     */
    private final PortalClientWorlds<RenderTarget> metadata;
    /**
     * Offscreen targets with RGBA8 color and 32-bit float depth. acquireTarget takes exact sizes
     * and pins them, releaseFrameResources hands them back at the next prepare, and prepare trims
     * the pool when each frame's rendering ends.
     */
    private final PortalRenderTargetPool<RenderTarget> pool = new PortalRenderTargetPool<>(new PortalRenderTargetPool.Allocator<RenderTarget>() {
        @Override
        public RenderTarget allocate(int width, int height) {
            return new TextureTarget("MelneVex portal", width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        }

        @Override
        public void free(RenderTarget target) {
            target.destroyBuffers();
        }
    }, 3);
    /**
     * Every target acquired during a frame, whether drawn or not, stays here until the next
     * releaseFrameResources or close releases it to the pool.
     */
    private final List<RenderTarget> usedTargets = new ArrayList<>();
    /**
     * Views created during the current frame. At the next prepare they move to retiredViews
     * instead of being closed at once.
     */
    private final List<View> allocatedViews = new ArrayList<>();
    /**
     * Views waiting out three frames before their vertex buffers are closed.
     */
    private final List<RetiredView> retiredViews = new ArrayList<>();
    /**
     * Top-level views seen from the player's camera in the last prepare.
     */
    private List<View> mainViews = List.of();
    /**
     * Batch that onOpaqueFeatures draws for the player's own renderer; null when no top-level view
     * was drawn.
     */
    private CompositeBatch mainBatch;
    /**
     * Set only while a remote renderer's render call runs, so onOpaqueFeatures can give that
     * renderer its children's apertures. The finally that follows clears it.
     */
    private CompositeBatch activeRemoteBatch;
    /**
     * The renderer whose AfterOpaqueFeatures event receives activeRemoteBatch.
     */
    private LevelRenderer activeRemoteRenderer;
    /**
     * Target from renderFullscreen that compositeMain draws over the window; cleared at the start
     * of every prepare.
     */
    private RenderTarget predictionTarget;
    /**
     * Target of the most recent view added in renderViews. Children finish before their parent's
     * view is added, so after prepare this is the last top-level view drawn, which compositeMain
     * shows in preview mode.
     */
    private RenderTarget lastViewTarget;
    private static volatile boolean previewEnabled;

    public static boolean previewEnabled() {
        return previewEnabled;
    }

    public static void setPreview(boolean enabled) {
        previewEnabled = enabled;
    }
    /**
     * Six vertices of three floats forming two triangles over the whole clip space. Built on first
     * use by renderFullscreen or compositeMain, and closed in close.
     */
    private GpuBuffer fullscreenVertices;
    /** One projection buffer pair per simultaneously rendered view, reused across frames. */
    private final PortalProjectionLease<ProjectionPair> projections =
            new PortalProjectionLease<>(ProjectionPair::new, ProjectionPair::close, 3);
    /** A leased fog buffer per view keeps one view from overwriting another's fog uniforms. */
    private final PortalProjectionLease<FogRenderer> fogLeases =
            new PortalProjectionLease<>(FogRenderer::new, FogRenderer::close, 3);
    /**
     * Each remote view leases one lightmap when a player sample was captured, and releases it in
     * renderRemote's finally.
     */
    private final PortalProjectionLease<Lightmap> lightmaps =
            new PortalProjectionLease<>(Lightmap::new, Lightmap::close, 1);
    /**
     * Static and public so other code can read which lightmap texture to bind. renderRemote swaps
     * in its own view's texture and restores the parent's afterwards; prepare and close null it.
     */
    private static GpuTextureView activeLightmap;

    /** The lightmap texture of the view currently being rendered, or null. */
    public static GpuTextureView activeLightmap() {
        return activeLightmap;
    }
    /**
     * Copy of the game's projection taken in prepare. apertureShape uses it for screen bounds, and
     * it feeds PortalSeam.opticalView at every level of recursion.
     */
    private final Matrix4f baseProjection = new Matrix4f();
    /**
     * Failures counted since the last prepare, shown in the status string.
     */
    private int failedViews;
    /**
     * Wall-clock time of the last logged failure, used to limit logging to one entry per five
     * seconds.
     */
    private long lastFailureLogMillis;
    /**
     * Nested global-settings samples. renderRemote enters one per view and exits it, so the
     * enclosing values can be written back.
     */
    private final PortalGlobalSettings globals = new PortalGlobalSettings();
    /**
     * Scratch matrix reused by playerColorProjection each frame.
     */
    private final Matrix4f presentationTransform = new Matrix4f();
    /**
     * Views rendered this frame at all depths. Incremented before a view renders so nested calls
     * see it, and decremented if the view is not drawn.
     */
    private int viewCount;
    /**
     * Sum of width*height over every counted target this frame, compared against WINDOW_BUDGET
     * window areas.
     */
    private int portalPixels;
    /**
     * Frame counter advanced in releaseFrameResources. It ages retired views and is passed to slot
     * sweeping and slot lookup.
     */
    private long frame;
    /**
     * True while prepare renders views. During that time onOpaqueFeatures serves only the active
     * remote renderer, and prepare and compositeMain return early.
     */
    private boolean drawing;
    private String lastStatus = "idle";
    /**
     * Lightmap sample captured from the player's frame; when it is null, views render without a
     * lightmap of their own.
     */
    private PortalLightmap.Sample eyes;

    private final PortalCameraSeam cameraSeam = new PortalCameraSeam();

    public PortalViewEngine(PortalWorldRuntime runtime, PortalClientWorlds<RenderTarget> metadata) {
        this.runtime = runtime;
        this.metadata = metadata;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public String status() {
        return lastStatus;
    }

    /**
     * Renders every portal view for the coming frame and builds mainBatch. Order matters: last
     * frame's views and targets are released before the leases begin a new frame, and the player's
     * projection, lightmap and globals are captured before any view changes shared state. The
     * finally block puts back the projection, global uniforms and dispatchers even when rendering
     * throws.
     */
    public void prepare(DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Cleared before any early return, so compositeMain has nothing stale to draw on a skipped
        // frame.
        predictionTarget = null;
        lastViewTarget = null;
        // A call made while drawing returns without touching frame state. When pipelines are
        // missing, that reason wins the status text over "idle".
        if (drawing || mc.level == null || mc.player == null || !PortalPipelines.isRegistered()) {
            lastStatus = !PortalPipelines.isRegistered() ? "pipelines not registered" : "idle";
            return;
        }
        // Increments frame first, so sweepSlots and slotFor see this frame's number.
        releaseFrameResources();
        runtime.sweepSlots(frame);
        pool.beginFrame();
        projections.beginFrame();
        fogLeases.beginFrame();
        lightmaps.beginFrame();
        activeLightmap = null;
        viewCount = 0;
        portalPixels = 0;
        failedViews = 0;
        mainViews = List.of();
        mainBatch = null;
        // Taken from the live lightmap state before any view runs; each view derives its
        // destination lightmap from this sample.
        eyes = PortalLightmap.capture(
                mc.gameRenderer.gameRenderState().lightmapRenderState);
        baseProjection.set(mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix);
        runtime.captureActive();
        Camera camera = mc.gameRenderer.mainCamera();
        // Leases have already begun a new frame here, but drawing stays false and mainViews is
        // empty, so no apertures are drawn.
        if (!camera.isInitialized()) {
            lastStatus = "camera not initialised";
            return;
        }
        // The color projection includes hurt tilt, view bobbing and the nausea warp. The cull
        // projection is a wider plain perspective, and the view matrix is rotation only. All three
        // are handed down to every nested view.
        Matrix4f samplingColor = playerColorProjection(mc);
        Matrix4f samplingCull = playerCullProjection(mc, camera);
        Matrix4f samplingView = camera.getViewRotationMatrix(new Matrix4f());
        // Point the player's renderer and extractor back at the live frame's
        // render state before remote views borrow other renderers.
        alignLiveFrame(mc);
        // Sampled before any view writes the shared global-settings uniform, and written back in
        // the finally.
        PortalGlobalSettings.Sample playerFrame = frameGlobals(mc);
        globals.reset();
        drawing = true;

        // Remote views change the shared projection; it is restored afterwards.
        GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType oldProjectionType = RenderSystem.getProjectionType();
        // Read in the finally to report a frame with no drawn views to diagnostics.
        boolean viewsDrawn = false;
        try {
            long viewsStarted = System.nanoTime();
            // Root call: depth 0, no excluded portal, and the window size, clamped to at least one
            // pixel per side, as the surface.
            mainViews = renderViews(
                    mc.level.dimension(), camera, delta, 0, null,
                    PortalViewPath.ROOT,
                    samplingColor, samplingCull, samplingView,
                    Math.max(1, mc.getWindow().getWidth()),
                    Math.max(1, mc.getWindow().getHeight()));
            PortalCrossingTrace.viewsDrawn(viewCount, portalPixels,
                    System.nanoTime() - viewsStarted);
            viewsDrawn = !mainViews.isEmpty();
            if (viewsDrawn) {
                // The null projection makes onOpaqueFeatures keep the pass's own Projection for
                // the player's apertures; the transform is the player's view rotation.
                mainBatch = new CompositeBatch(
                        mainViews, null,
                        RenderSystem.getDynamicUniforms()
                                .writeTransform(camera.getViewRotationMatrix(new Matrix4f())));
            }
            lastStatus = "views=" + viewCount + " pixels=" + portalPixels
                    + " endpoints=" + metadata.endpoints().size()
                    + (failedViews > 0 ? " failed=" + failedViews : "");
            PortalRenderDiagnostics.frame(frame, viewCount, portalPixels, false, false);
        } catch (RuntimeException exception) {
            lastStatus = "render failed: " + exception;
            MelneVexPortals.LOGGER.error("Portal view render failed", exception);
        } finally {
            // Cleared first, so onOpaqueFeatures treats later events as the player's frame.
            drawing = false;
            activeRemoteBatch = null;
            activeRemoteRenderer = null;
            activeLightmap = null;
            globals.reset();
            writeGlobals(mc, playerFrame);
            if (oldProjection != null) {
                RenderSystem.setProjectionMatrix(oldProjection, oldProjectionType);
            }
            // Remote views prepare the shared entity and block-entity dispatchers
            // with their own cameras; prepare them again for the player's camera.
            restoreFrameDispatchers(mc);
            if (!viewsDrawn) {
                PortalRenderDiagnostics.frame(frame, viewCount, portalPixels, false, true);
            }
            // Runs after every frame that reached rendering, including frames that threw.
            pool.trim(3);
        }
    }

    /**
     * The player's renderer and extractor must share the game's live render state. renderRemote
     * swaps states only on borrowed slots; this points them back at the live state if they were
     * left elsewhere.
     */
    private static void alignLiveFrame(Minecraft mc) {
        if (mc.levelRenderer == null) {
            return;
        }
        LevelRenderState live = mc.gameRenderer.gameRenderState().levelRenderState;
        if (mc.levelRenderer.levelRenderState != live) {
            mc.levelRenderer.levelRenderState = live;
        }
        if (mc.levelExtractor != null && mc.levelExtractor.levelRenderState != live) {
            mc.levelExtractor.levelRenderState = live;
        }
    }

    /**
     * True when the context would reuse the player's renderer, extractor or level. In that case
     * renderFullscreen draws nothing, so a full-window view never renders through the player's own
     * world objects.
     */
    private static boolean drawsPlayerFrame(PortalWorldRuntime.Context context) {
        Minecraft mc = Minecraft.getInstance();
        return context.renderer == mc.levelRenderer || context.extractor == mc.levelExtractor
                || context.level == mc.level;
    }

    /**
     * Checks only the renderer and extractor, so a portal into the player's own dimension still
     * gets a view when its slot owns separate ones, as renderViews allows.
     */
    private static boolean drawsPlayerFrame(PortalWorldRuntime.ViewSlot slot) {
        Minecraft mc = Minecraft.getInstance();
        return slot.renderer() == mc.levelRenderer || slot.extractor() == mc.levelExtractor;
    }

    /**
     * Remote views prepare these dispatchers for their own cameras; this prepares them again for
     * the player's camera. It does nothing when that camera is missing or not initialised.
     */
    private static void restoreFrameDispatchers(Minecraft mc) {
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null || !camera.isInitialized()) return;
        mc.getEntityRenderDispatcher().prepare(camera, mc.crosshairPickEntity);
        mc.getBlockEntityRenderDispatcher().prepare(camera.position());
    }

    /** Restores the rendering-level flag and pops up to four model-view entries
     * that a remote render left behind, until the stack matches the saved pose. */
    private static void restoreFramePose(Matrix4f savedModelView,
                                         boolean wasRenderingLevel) {
        RenderSystem.isRenderingLevel = wasRenderingLevel;
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        // Stops as soon as the stack equals the saved matrix, after four pops, or when popMatrix
        // throws, so an already balanced stack is never popped.
        for (int extra = 0; extra < 4 && !stack.equals(savedModelView); extra++) {
            try {
                stack.popMatrix();
            } catch (RuntimeException failure) {
                break;
            }
        }
    }

    /**
     * Draws child apertures during the AfterOpaqueFeatures stage. While drawing, only the renderer
     * currently inside renderRemote gets activeRemoteBatch, and every other renderer is ignored.
     * Otherwise only the player's renderer gets mainBatch.
     */
    public void onOpaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        CompositeBatch batch;
        if (drawing) {
            if (event.getLevelRenderer() != activeRemoteRenderer) {
                return;
            }
            batch = activeRemoteBatch;
        } else {
            if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
                return;
            }
            batch = mainBatch;
        }
        if (batch != null) {
            // Draw the apertures with the view's projection, then put the pass's
            // own Projection back for the rest of the pass.
            GpuBufferSlice activeProjection = RenderSystem.getProjectionMatrixBuffer();
            // A remote batch carries its view's clipped projection buffer; the main batch has
            // none, so the pass's current Projection is used.
            GpuBufferSlice apertureProjection = drawing ? batch.projection() : activeProjection;
            drawApertures(batch, apertureProjection, event.getRenderPass());
            // drawApertures replaced the uniform, and the rest of the pass draws with its own
            // projection.
            event.getRenderPass().setUniform("Projection", activeProjection);
        }
    }
    /**
     * Returns the views drawn for one camera at one nesting depth, recursing through renderRemote
     * for each. Views are counted against MAX_VIEWS and the pixel budget before they render, so
     * the nested views of the nearest portal can use up budget that farther siblings then lack.
     * The surface size is the window at depth 0 and the parent's target size below that.
     */
    private List<View> renderViews(
            ResourceKey<Level> dimension, Camera camera, DeltaTracker delta,
            int depth, Identifier excluded, PortalViewPath path, Matrix4f samplingColor,
            Matrix4f samplingCull, Matrix4f samplingView, int surfaceWidth, int surfaceHeight) {
        // Both depth and path.depth() must stay within MAX_DEPTH; either limit alone ends
        // recursion.
        if (depth > MAX_DEPTH || path.depth() > MAX_DEPTH || viewCount >= MAX_VIEWS
                || budgetSpent()) {
            return List.of();
        }
        Vec3d eye = Vec3d.of(camera.position());
        // Keeps candidates that are in this camera's dimension, open, not the portal the camera
        // looks out of, and visible. They are sorted by squared distance from the eye, so nearer
        // portals get the budget first.
        List<PortalEndpoint> candidates = metadata.endpoints().stream()
                // A view never renders the portal it is looking out of.
                .filter(p -> p.dimension().equals(dimension) && p.open() && !p.id().equals(excluded))
                .filter(p -> visible(p.frame(), camera, samplingColor, samplingView))
                .sorted(Comparator.comparingDouble(p -> p.center().subtract(eye).lengthSquared()))
                .toList();
        List<View> views = new ArrayList<>();
        for (PortalEndpoint source : candidates) {
            // Checked again for each candidate, because nested calls during the previous candidate
            // may have used up views or pixels.
            if (viewCount >= MAX_VIEWS || budgetSpent()) {
                break;
            }
            PortalEndpoint destination = metadata.partnerOf(source.id()).orElse(null);
            // A portal without an open partner has nothing to show.
            if (destination == null || !destination.open()) {
                continue;
            }
            PortalWorldRuntime.Context context = runtime.get(destination.dimension());
            // A destination in another level must have a preview-ready revision; the player's own
            // level is always usable.
            if (context == null || (context.level != Minecraft.getInstance().level
                    && !PortalReadiness.previewAllowed(context.readyRevision))) {
                continue;
            }
            PortalViewPath viewPath = path.append(source.id());
            // Slots are requested per view path and frame; a null slot skips this portal.
            PortalWorldRuntime.ViewSlot slot =
                    runtime.slotFor(context, viewPath, frame, destination.frame());
            if (slot == null) {
                continue;
            }
            // renderRemote swaps the render state of the slot's renderer and extractor, which must
            // not happen to the player's own.
            if (drawsPlayerFrame(slot)) continue;
            if (depth == 0) {
                // Only top-level views pass the slot's renderer and the eye-to-centre distance to
                // offerWarm.
                PortalViewAreas.offerWarm(slot.renderer(), source.center().subtract(eye).length());
            }
            // The aperture is projected with the seam-adjusted optical view, built from
            // baseProjection and the parent's sampling matrices. This gives the mesh polygon and
            // its screen bounds.
            ApertureShape aperture = apertureShape(source.frame(), camera,
                    PortalSeam.opticalView(baseProjection, samplingColor, samplingView),
                    surfaceWidth, surfaceHeight);
            int[] size = portalTargetSize(depth, views.size(), aperture.bounds(),
                    surfaceWidth, surfaceHeight);
            // Break rather than continue: once one target would overflow the budget, farther
            // candidates are not tried, even smaller ones.
            if (size == null) {
                break;
            }
            // The target stays pinned and in usedTargets even if the view fails, until the next
            // frame releases it.
            RenderTarget target = acquireTarget(size[0], size[1]);
            // Counted before rendering, so the nested renderViews call inside renderRemote sees
            // this view's share.
            viewCount++;
            portalPixels += target.width * target.height;
            PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
            boolean drawn;
            try {
                drawn = renderRemote(
                        context, slot, camera, transform, target, delta, depth,
                        destination, source, true, viewPath, samplingColor, samplingCull, samplingView,
                        aperture.bounds());
            } catch (RuntimeException failure) {
                // Only RuntimeException is caught, so one failing view is counted and skipped
                // while its siblings continue.
                reportViewFailure(source, failure);
                drawn = false;
            }
            // A view that was not drawn gives its budget back and is skipped.
            if (!drawn) {
                viewCount--;
                portalPixels -= target.width * target.height;
                continue;
            }
            PortalCrossingTrace.mesh(aperture.meshMode());
            // The mesh is built only for drawn views, so a failed view leaves no vertex buffer
            // behind.
            ApertureMesh mesh = apertureVertices(aperture);
            View view = new View(source, target, mesh.vertices(), mesh.count());
            // Children finish before this line runs for their parent, so after the root call this
            // holds the last top-level view.
            lastViewTarget = target;
            // Tracked for retirement; the same view also goes to the caller for batching.
            allocatedViews.add(view);
            views.add(view);
        }
        return List.copyOf(views);
    }


    /**
     * Every failure is counted, but an entry is logged only when at least 5000 ms have passed
     * since the last one. A portal failing every frame therefore logs about once per five seconds.
     */
    private void reportViewFailure(PortalEndpoint source, RuntimeException failure) {
        failedViews++;
        long now = System.currentTimeMillis();
        if (now - lastFailureLogMillis < 5000L) {
            return;
        }
        lastFailureLogMillis = now;
        MelneVexPortals.LOGGER.error("Portal view through {} failed", source.id(), failure);
    }

    /**
     * Full-window render of a predicted crossing, gated by the stricter transfer readiness check.
     */
    private boolean renderPrediction(
            ClientCrossingPredictor.Prediction prediction, Camera camera, DeltaTracker delta,
            Matrix4f samplingColor, Matrix4f samplingCull, Matrix4f samplingView) {
        return renderFullscreen(
                prediction.source(), prediction.destination(), prediction.transform(),
                camera, delta, samplingColor, samplingCull, samplingView, true);
    }

    /**
     * Renders the destination at window size through the context's own renderer and extractor,
     * with no oblique clipping, at depth 0, over the full screen rectangle. transferGate selects
     * transferAllowed against the current subscription, otherwise previewAllowed; the player's own
     * level needs neither. On success the target becomes predictionTarget for compositeMain.
     */
    private boolean renderFullscreen(
            PortalEndpoint source, PortalEndpoint destination, PortalTransform transform,
            Camera camera, DeltaTracker delta, Matrix4f samplingColor,
            Matrix4f samplingCull, Matrix4f samplingView, boolean transferGate) {
        PortalWorldRuntime.Context context = runtime.get(destination.dimension());
        Minecraft mc = Minecraft.getInstance();
        if (context == null) return false;
        if (drawsPlayerFrame(context)) return false;
        boolean ready = context.level == mc.level
                || (transferGate
                ? PortalReadiness.transferAllowed(
                context.readyRevision, PortalClient.currentSubscription())
                : PortalReadiness.previewAllowed(context.readyRevision));
        if (!ready) return false;
        if (fullscreenVertices == null) {
            fullscreenVertices = fullscreenVertices();
        }
        RenderTarget target = acquireTarget(Math.max(1, mc.getWindow().getWidth()),
                Math.max(1, mc.getWindow().getHeight()));
        boolean drawn = renderRemote(
                context, new PortalWorldRuntime.ViewSlot(context.renderer, context.extractor),
                camera, transform, target, delta, 0, destination, source, false,
                PortalViewPath.ROOT, samplingColor, samplingCull, samplingView,
                PortalScreenRect.full());
        if (!drawn) {
            // A failed render returns its target to the pool immediately, and predictionTarget
            // stays null.
            pool.release(target);
            return false;
        }
        predictionTarget = target;
        return true;
    }
    /**
     * Renders one destination view into target and returns whether it was drawn. It swaps a fresh
     * LevelRenderState into the borrowed renderer and extractor and builds a camera mapped through
     * transform. It renders nested portals first so their targets are ready, then extracts and
     * renders the destination. The outer finally restores render states, leases, projection, fog
     * and global settings on every exit, early returns included.
     */
    private boolean renderRemote(
            PortalWorldRuntime.Context context,
            PortalWorldRuntime.ViewSlot slot, Camera sourceCamera,
            PortalTransform transform, RenderTarget target, DeltaTracker delta,
            int depth, PortalEndpoint destination, PortalEndpoint source,
            boolean clip, PortalViewPath path, Matrix4f samplingColor,
            Matrix4f samplingCull, Matrix4f samplingView, PortalScreenRect screenRect) {
        // Refuses the player's slot and the renderer that is currently rendering a view.
        if (drawsPlayerFrame(slot) || slot.renderer() == activeRemoteRenderer) return false;
        Vec3d mappedEye = transform.mapPosition(Vec3d.of(sourceCamera.position()));
        // A transform that sends the eye to NaN or infinity leaves nothing to draw.
        if (!mappedEye.isFinite()) return false;
        Minecraft mc = Minecraft.getInstance();
        // A fresh Camera per view, so nested views never share camera state.
        Camera remote = new Camera();
        GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType oldProjectionType = RenderSystem.getProjectionType();
        GpuBufferSlice oldFog = RenderSystem.getShaderFog();
        ProjectionPair pair = projections.acquire();
        FogRenderer fog = fogLeases.acquire();
        // Each view extracts into its own render state.
        LevelRenderState viewState = new LevelRenderState();
        LevelRenderer renderer = slot.renderer();
        LevelExtractor extractor = slot.extractor();
        // The borrowed renderer and extractor get a fresh render state for this
        // view; their own states are put back afterwards.
        LevelRenderState rendererState = renderer.levelRenderState;
        // Both original states are saved before the swap and put back in the outer finally.
        LevelRenderState extractorState = extractor.levelRenderState;
        // Lets the finally know whether globals.enter ran, so exit is called only after a matching
        // enter.
        boolean enteredGlobals = false;
        Lightmap lightmap = null;
        try {
            renderer.levelRenderState = viewState;
            extractor.levelRenderState = viewState;
            runtime.touch(context);
            remote.setLevel(context.level);
            remote.setEntity(mc.player);
            // update runs with the player as entity; the following lines then set position and
            // rotation explicitly from the mapped source camera.
            remote.update(delta);
            remote.setPosition(mappedEye.toMinecraft());
            float yaw = transform.mapYaw(sourceCamera.yRot());
            // Pitch mapping also takes the source yaw, and a non-finite yaw or pitch aborts the
            // view.
            float pitch = transform.mapPitch(sourceCamera.yRot(), sourceCamera.xRot());
            if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) return false;
            remote.setRotation(yaw, pitch, 0.0F);
            // Roll comes from mapping the source camera's up vector into the destination and
            // measuring it against the unrolled remote camera: roll = atan2(up·left, up·up).
            // Example: if the mapped up matches the remote up, atan2(0, 1) gives 0 degrees; if it
            // points along the remote left, atan2(1, 0) gives 90 degrees.
            Vec3d mappedUp = transform.mapLook(new Vec3d(
                    sourceCamera.upVector().x(), sourceCamera.upVector().y(),
                    sourceCamera.upVector().z()));
            Vector3f up = new Vector3f((float) mappedUp.x(), (float) mappedUp.y(), (float) mappedUp.z());
            float roll = (float) Math.toDegrees(Math.atan2(up.dot(remote.leftVector()), up.dot(remote.upVector())));
            remote.setRotation(yaw, pitch, roll);
            remote.tick();
            Matrix4f rotation = remote.getViewRotationMatrix(new Matrix4f());
            // The color projection is cropped to the aperture's screen rectangle, so the target
            // holds only the part of the view that the aperture covers.
            Matrix4f perspective = screenRect.crop(
                    PortalWindow.projection(samplingColor, samplingView, rotation, transform));
            // The cull projection is left uncropped, so culling uses the whole sampling frustum.
            Matrix4f cullProjection = PortalWindow.projection(samplingCull, samplingView, rotation, transform);
            // When clipping is off, clipped stays a copy of perspective, and that copy is what the
            // scope and the clipped buffer receive.
            Matrix4f clipped = new Matrix4f(perspective);
            if (clip && obliqueClipEnabled) {
                // Cut the destination view at the destination portal's plane with
                // an oblique near plane.
                Vec3d normal = destination.frame().normal();
                // The destination normal is turned into view space with the rotation matrix, and
                // isZZeroToOne tells PortalProjection which clip-space depth range the device
                // uses.
                Vector3f eyePlane = rotation.transformDirection(new Vector3f(
                        (float) normal.x(), (float) normal.y(), (float) normal.z()));
                // The plane sits slightly past the eye's distance to the portal.
                Vector4f plane = new Vector4f(eyePlane, (float) destination.frame()
                        .signedDistance(Vec3d.of(remote.position())) + 0.0005F);
                clipped = PortalProjection.clip(perspective, plane,
                        RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
            }
            // Culling uses the uncropped cull projection and the mapped eye.
            remote.prepareCullFrustum(rotation, cullProjection, remote.position());
            Matrix4f childSampling = perspective;
            // Children render before this view clears and draws its target. They take this view's
            // cropped color projection, cull projection and rotation as their sampling matrices
            // and its target size as their surface, and they exclude the destination portal
            // itself.
            List<View> children = renderViews(
                    destination.dimension(), remote, delta, depth + 1, destination.id(),
                    path, childSampling, cullProjection, rotation,
                    target.width, target.height);
            // The view starts from opaque black with cleared depth.
            if (target.getColorTexture() != null && target.getDepthTexture() != null) {
                RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                        target.getColorTexture(), new Vector4f(0.0F, 0.0F, 0.0F, 1.0F),
                        target.getDepthTexture(), 0.0D);
            }
            // Partial tick shared by extraction, fog darkening, straddling entities and the view's
            // globals.
            float partial = delta.getGameTimeDeltaPartialTick(false);
            remote.extractRenderState(viewState.cameraRenderState, delta);
            viewState.cameraRenderState.fogType = remote.getFluidInCamera();
            // Fog is computed for the remote camera in the destination level, using the player's
            // effective render distance.
            viewState.cameraRenderState.fogData = fog.setupFog(
                    remote, mc.options.getEffectiveRenderDistance(), delta,
                    mc.gameRenderer.bossOverlayWorldDarkening(partial), context.level);
            // Smart culling is turned off for the remote camera.
            viewState.cameraRenderState.smartCull = false;
            CameraRenderState state = viewState.cameraRenderState;
            // The render state gets the oblique projection only when this call clips; culling has
            // already used cullProjection either way.
            if (clip && obliqueClipEnabled) {
                state.projectionMatrix.set(clipped);
            } else {
                state.projectionMatrix.set(perspective);
            }
            // Each view gets a new id from PortalRenderScope and carries its path and depth.
            PortalView view = new PortalView(PortalRenderScope.allocateId(),
                    context, context.level, viewState, remote, target, path, depth);
            // The unclipped and clipped projections together with their uploaded buffers.
            PortalRenderScope.ViewState scope = new PortalRenderScope.ViewState(
                    view.id(), view, perspective, clipped,
                    pair.perspective.getBuffer(perspective), pair.clipped.getBuffer(clipped));
            // The scope stays entered while extraction and rendering run, and viewLeft is reported
            // even when they throw.
            try (PortalRenderScope.Scope entered = PortalRenderScope.enter(scope)) {
                PortalRenderDiagnostics.viewEntered(scope);
                // Saved and restored in the inner finally, so the player's hit result survives a
                // failed extraction.
                HitResult frameHit = mc.hitResult;
                // While the remote view is extracted, the hit result is the one
                // belonging to the source portal.
                mc.hitResult = source == null ? null : PortalInteraction.hitFor(source);
                try {
                    // Point the borrowed terrain areas at the destination portal's reach.
                    PortalViewAreas.aim(renderer, extractor, destination.frame(),
                            ChunkCoverage.reachChunks(destination.frame(),
                                    ChunkCoverage.Policy.DEFAULT, 4));
                    ((PortalLevelExtractorAccess) extractor).melnevex$setPrevCamRotX(Double.NaN);
                    // The chunk cache read scope is held for exactly the extract call.
                    try (PortalChunkCache.ReadScope ignored = PortalChunkCache.extracting(extractor)) {
                        extractor.extract(delta, remote, partial);
                    }
                } finally {
                    mc.hitResult = frameHit;
                }
                // A destination camera must never draw a block selection outline
                // from the player's hit result.
                viewState.render3dCrosshair = false;
                // Add entities straddling the source portal to this view.
                if (source != null) {
                    // Looked up separately because straddling entities belong to the source level,
                    // while the view shows the destination.
                    PortalWorldRuntime.Context sourceContext =
                            runtime.get(source.dimension());
                    if (sourceContext != null) {
                        PortalEntitySplit.appendStraddling(
                                sourceContext, view, source, transform, partial);
                    }
                }
                // Without a captured player sample, no lightmap is leased and activeLightmap keeps
                // the parent's texture.
                if (eyes != null) {
                    // One lightmap per view, lit for the destination world.
                    lightmap = lightmaps.acquire();
                    LightmapRenderState light = new LightmapRenderState();
                    PortalLightmap.apply(light, PortalLightmap.destination(eyes, remote, context.level));
                    lightmap.render(light);
                }
                // The globals use the target's size, the destination's game time and the remote
                // eye, with menu blur 0 and RGSS off.
                PortalGlobalSettings.Sample viewGlobals = new PortalGlobalSettings.Sample(
                        target.width, target.height, mc.options.glintStrength().get(),
                        context.level.getGameTime(), partial, 0, Vec3d.of(remote.position()), false);
                // Entering pushes this sample, so exit in the finally returns the enclosing one to
                // write back.
                globals.enter(viewGlobals);
                enteredGlobals = true;
                writeGlobals(mc, viewGlobals);
                // This view's fog goes into its own leased buffer and becomes the shader fog for
                // the render.
                fog.updateBuffer(state.fogData);
                GpuBufferSlice destinationFog = fog.getBuffer(FogRenderer.FogMode.WORLD);
                RenderSystem.setShaderFog(destinationFog);
                // When clipping is off, the clipped buffer holds the plain perspective.
                RenderSystem.setProjectionMatrix(scope.clippedBuffer(), ProjectionType.PERSPECTIVE);
                // Child apertures are drawn with this view's clipped projection and rotation.
                activeRemoteRenderer = renderer;
                // Null when there are no children, so this renderer's opaque stage draws nothing
                // extra.
                activeRemoteBatch = prepareBatch(children, scope.clippedBuffer(), state.viewRotationMatrix);
                // Saved so a render that does not unwind cleanly can be undone.
                boolean wasRenderingLevel = RenderSystem.isRenderingLevel;
                // Copy of the top of the model-view stack for restoreFramePose to compare against.
                Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewStack());
                // This view's lightmap is active while it renders; the parent's
                // comes back afterwards.
                GpuTextureView parentLightmap = activeLightmap;
                if (lightmap != null) {
                    activeLightmap = lightmap.getTextureView();
                }
                try {
                    // Renders the destination with the view's render state, fog and fog color.
                    // During this call onOpaqueFeatures receives this renderer and draws the
                    // children's apertures.
                    renderer.render(mc.gameRenderer.resourcePool, true, state, destinationFog,
                            state.fogData.color, true, false);
                } finally {
                    // Runs even when render throws, so the parent's lightmap, the model-view stack
                    // and the active batch are back before the outer scope unwinds.
                    activeLightmap = parentLightmap;
                    // Never leave a pushed model-view pose behind.
                    restoreFramePose(savedModelView, wasRenderingLevel);
                    activeRemoteBatch = null;
                    activeRemoteRenderer = null;
                    renderer.endFrame();
                }
            } finally {
                PortalRenderDiagnostics.viewLeft();
            }
            // Reached only when the render returned normally.
            fog.endFrame();
            return true;
        } finally {
            // Runs on every exit, early returns included. Render states go back to the borrowed
            // renderer and extractor, leases are released, and projection and fog return to their
            // values on entry.
            renderer.levelRenderState = rendererState;
            extractor.levelRenderState = extractorState;
            if (lightmap != null) lightmaps.release(lightmap);
            fogLeases.release(fog);
            projections.release(pair);
            if (oldProjection != null) {
                RenderSystem.setProjectionMatrix(oldProjection, oldProjectionType);
            }
            if (oldFog != null) {
                RenderSystem.setShaderFog(oldFog);
            }
            if (enteredGlobals) {
                // exit returns the enclosing sample to write back; a null result leaves the
                // uniform for prepare's finally to reset.
                PortalGlobalSettings.Sample restored = globals.exit();
                if (restored != null) {
                    writeGlobals(mc, restored);
                }
            }
        }
    }

    /**
     * Samples the global-settings uniform values from the game's render state; game time and
     * partial ticks are zero when the level is not being rendered.
     */
    private PortalGlobalSettings.Sample frameGlobals(Minecraft mc) {
        GameRenderState state = mc.gameRenderer.gameRenderState();
        return new PortalGlobalSettings.Sample(
                state.windowRenderState.width, state.windowRenderState.height,
                state.optionsRenderState.glintStrength,
                state.shouldRenderLevel ? state.levelRenderState.gameTime : 0L,
                state.shouldRenderLevel ? state.levelRenderState.worldPartialTicks : 0.0F,
                state.optionsRenderState.menuBackgroundBlurriness,
                Vec3d.of(state.levelRenderState.cameraRenderState.pos),
                state.optionsRenderState.textureFiltering == TextureFilteringMethod.RGSS);
    }

    /**
     * Every call overwrites the one shared uniform, so each view, and the player frame afterwards,
     * writes its own sample before drawing.
     */
    private void writeGlobals(Minecraft mc, PortalGlobalSettings.Sample sample) {
        mc.gameRenderer.globalSettingsUniform.update(
                sample.width(), sample.height(), sample.glintAlpha(),
                sample.gameTime(), sample.worldPartialTicks(),
                sample.menuBlurRadius(), sample.cameraPos().toMinecraft(),
                sample.rgss());
    }

    /**
     * Copy of the game's projection with the presentation pose and the nausea warp multiplied on
     * the right, so apertures sampled with it line up with the frame the player sees.
     */
    private Matrix4f playerColorProjection(Minecraft mc) {
        // The projection from the game render state.
        CameraRenderState camera = mc.gameRenderer.gameRenderState()
                .levelRenderState.cameraRenderState;
        Matrix4f projection = new Matrix4f(camera.projectionMatrix);
        // Hurt tilt and view bobbing go into the color projection only; the cull
        // projection leaves them out.
        extractPresentationTransform(camera, presentationTransform.identity());
        projection.mul(presentationTransform);
        applySpinningEffect(mc, projection);
        return projection;
    }

    /** A wide culling projection spanning the render and cloud distances and the
     * larger of the camera's and the options' field of view. */
    private Matrix4f playerCullProjection(Minecraft mc, Camera camera) {
        float far = Math.max(mc.options.getEffectiveRenderDistance() * 64.0F,
                mc.options.cloudRange().get() * 16.0F);
        float cullFov = Math.max(camera.getFov(), mc.options.fov().get());
        return new Matrix4f().perspective(
                cullFov * (float) (Math.PI / 180.0),
                (float) Math.max(1, mc.getWindow().getWidth())
                        / Math.max(1, mc.getWindow().getHeight()),
                0.05F, Math.max(128.0F, far),
                RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
    }

    /**
     * Warp strength is the larger of the portal and nausea intensities times the squared
     * screen-effect scale; zero leaves the projection alone. Example: strength 1 gives skew = 5/6
     * - 0.04 ≈ 0.793, squared ≈ 0.629, so x is stretched by about 1.59 inside a rotation about the
     * (0, √2/2, √2/2) axis that is undone afterwards.
     */
    private void applySpinningEffect(Minecraft mc, Matrix4f projection) {
        // The portal/nausea warp, read from the latched player render state.
        PlayerRenderState player = mc.gameRenderer.gameRenderState().levelRenderState.playerRenderState;
        float screenEffectScale = mc.gameRenderer.gameRenderState()
                .optionsRenderState.screenEffectScale;
        float spinning = Math.max(player.portalEffectIntensity, player.nauseaEffectIntensity)
                * (screenEffectScale * screenEffectScale);
        if (spinning <= 0.0F) {
            return;
        }
        float skew = 5.0F / (spinning * spinning + 5.0F) - spinning * 0.04F;
        skew *= skew;

        Vector3f axis = new Vector3f(0.0F, Mth.SQRT_OF_TWO / 2.0F, Mth.SQRT_OF_TWO / 2.0F);
        float angle = player.spinningEffectAngle * (float) (Math.PI / 180.0);
        projection.rotate(angle, axis);
        projection.scale(1.0F / skew, 1.0F, 1.0F);
        projection.rotate(-angle, axis);
    }

    /**
     * Applies the death roll, then the hurt flinch, then bobbing, in that order. Death roll
     * example: deathTime capped at 20 gives 40 - 8000/220 ≈ 3.6 degrees, while 0 gives 0. Hurt
     * time is divided by hurtDuration and shaped as sin(h^4 π), then turned into a tilt about the
     * hurt direction scaled by 14 and the damage tilt strength.
     */
    private void extractPresentationTransform(CameraRenderState camera, Matrix4f result) {
        // Builds the hurt tilt and view bobbing as a standalone pose.
        PoseStack stack = new PoseStack();
        CameraEntityRenderState entity = camera.entityRenderState;
        if (entity.isLiving) {
            float hurt = entity.hurtTime;
            if (entity.isDeadOrDying) {
                float duration = Math.min(entity.deathTime, 20.0F);
                stack.rotateDegrees(Axis.ZP, 40.0F - 8000.0F / (duration + 200.0F));
            }
            if (hurt >= 0.0F && !entity.preventFlinch) {
                hurt /= entity.hurtDuration;
                hurt = Mth.sin(hurt * hurt * hurt * hurt * (float) Math.PI);
                stack.rotateDegrees(Axis.YP, -entity.hurtDir);
                float tilt = (float) (-hurt * 14.0
                        * Minecraft.getInstance().gameRenderer.gameRenderState()
                        .optionsRenderState.damageTiltStrength);
                stack.rotateDegrees(Axis.ZP, tilt);
                stack.rotateDegrees(Axis.YP, entity.hurtDir);
            }
        }
        if (Minecraft.getInstance().gameRenderer.gameRenderState()
                .optionsRenderState.bobView && entity.isPlayer) {
            float distance = entity.backwardsInterpolatedWalkDistance;
            float bob = entity.bob;
            stack.translate(
                    Mth.sin(distance * (float) Math.PI) * bob * 0.5F,
                    -Math.abs(Mth.cos(distance * (float) Math.PI) * bob),
                    0.0F);
            stack.rotateDegrees(Axis.ZP, Mth.sin(distance * (float) Math.PI) * bob * 3.0F);
            stack.rotateDegrees(Axis.XP, Math.abs(Mth.cos(distance * (float) Math.PI - 0.2F) * bob) * 5.0F);
        }
        result.set(stack.last().pose());
    }

    /**
     * Returns null for an empty list so onOpaqueFeatures skips the draw; otherwise the rotation
     * goes into the dynamic transform uniform.
     */
    private CompositeBatch prepareBatch(
            List<View> views, GpuBufferSlice projection, Matrix4f rotation) {
        if (views.isEmpty()) {
            return null;
        }
        return new CompositeBatch(
                views, projection, RenderSystem.getDynamicUniforms().writeTransform(rotation));
    }

    /**
     * One pipeline, projection and transform serve the whole batch. Each view binds its own color
     * target with linear clamped sampling and draws its aperture vertex buffer.
     */
    private void drawApertures(CompositeBatch batch, GpuBufferSlice projection,
                               RenderPass pass) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(PortalPipelines.composite()));
        pass.setUniform("Projection", projection);
        pass.setUniform("DynamicTransforms", batch.transforms());
        // Each mesh covers the visible part of its aperture.
        for (View view : batch.views()) {
            pass.setUniform("Sampler0", view.target.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setVertexBuffer(0, view.vertices.slice());
            pass.draw(view.vertexCount, 1, 0, 0);
        }
    }

    /**
     * Public check without a sampling projection, so distance is measured from the raw camera
     * position.
     */
    public static boolean visible(PortalFrame frame, Camera camera) {
        return visible(frame, camera, null, null);
    }

    /**
     * Rejects frames whose centre is more than 128 blocks from the eye (squared 16384). It then
     * tests the axis-aligned box around the corners, widened by 0.01 so a flat frame still has
     * volume, against the camera's cull frustum. PortalSeam.visible combines that result with the
     * eye's position.
     */
    private static boolean visible(PortalFrame frame, Camera camera, Matrix4f projection,
                                   Matrix4f rotation) {
        Vec3d eye = Vec3d.of(camera.position());
        // With a sampling projection, distance and visibility are measured from
        // the seam-adjusted eye.
        if (projection != null) eye = PortalSeam.eye(eye, projection, rotation);
        if (frame.center().subtract(eye).lengthSquared() > 128.0 * 128.0) {
            return false;
        }
        double x0 = Double.POSITIVE_INFINITY;
        double y0 = x0;
        double z0 = x0;
        double x1 = -x0;
        double y1 = x1;
        double z1 = x1;
        for (Vec3d c : frame.corners()) {
            x0 = Math.min(x0, c.x());
            y0 = Math.min(y0, c.y());
            z0 = Math.min(z0, c.z());
            x1 = Math.max(x1, c.x());
            y1 = Math.max(y1, c.y());
            z1 = Math.max(z1, c.z());
        }
        return PortalSeam.visible(frame, eye,
                camera.getCullFrustum().isVisible(
                        new AABB(x0, y0, z0, x1, y1, z1).inflate(0.01)));
    }

    /**
     * Draws one whole target over the main window's color: the last drawn view when preview is on,
     * otherwise the predicted destination. Does nothing while views are being drawn or when no
     * such target exists; failures are logged instead of thrown.
     */
    public void compositeMain() {
        if (drawing) {
            return;
        }
        // Preview shows the last drawn view target; otherwise the predicted destination.
        RenderTarget source = previewEnabled ? lastViewTarget : predictionTarget;
        if (source == null) {
            return;
        }
        if (fullscreenVertices == null) {
            fullscreenVertices = fullscreenVertices();
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null) {
            return;
        }
        // Color only; the main target's depth is left untouched.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> previewEnabled ? "MelneVex portal texture preview"
                        : "MelneVex predicted destination",
                target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(PortalPipelines.preview()));
            pass.setUniform("Sampler0", source.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setVertexBuffer(0, fullscreenVertices.slice());
            pass.draw(6, 1, 0, 0);
        } catch (RuntimeException exception) {
            lastStatus = "preview failed: " + exception;
            MelneVexPortals.LOGGER.error("Portal preview composite failed", exception);
        }
    }


    /**
     * Returns the target size for an aperture, or null when it would push portalPixels past
     * WINDOW_BUDGET window areas. Example: in a 1920x1080 window with 8,000,000 pixels already
     * used, a 640x480 target (307,200) would reach 8,307,200, which exceeds 8,294,400, so it is
     * refused.
     */
    private int[] portalTargetSize(
            int depth, int rank, PortalScreenRect rect, int surfaceWidth, int surfaceHeight) {
        Minecraft mc = Minecraft.getInstance();
        int windowWidth = Math.max(1, mc.getWindow().getWidth());
        int windowHeight = Math.max(1, mc.getWindow().getHeight());
        long budget = (long) WINDOW_BUDGET * windowWidth * windowHeight;
        boolean fullResolution = depth == 0 && rank < FULL_RESOLUTION_VIEWS;
        int width = rect.targetWidth(surfaceWidth, fullResolution);
        int height = rect.targetHeight(surfaceHeight, fullResolution);
        if ((long) width * height + portalPixels > budget) {
            return null;
        }
        return new int[]{width, height};
    }

    /**
     * Uses >=, so renderViews stops once the budget is exactly met, while portalTargetSize still
     * accepts a target that lands exactly on the budget.
     */
    private boolean budgetSpent() {
        Minecraft mc = Minecraft.getInstance();
        long window = (long) Math.max(1, mc.getWindow().getWidth())
                * Math.max(1, mc.getWindow().getHeight());
        return portalPixels >= (long) WINDOW_BUDGET * window;
    }

    /**
     * Exact-size targets are pinned and tracked, so they stay out of the pool until the next frame
     * releases them.
     */
    private RenderTarget acquireTarget(int width, int height) {
        RenderTarget target = pool.acquireExact(width, height);
        pool.pin(target);
        usedTargets.add(target);
        return target;
    }

    /** Aperture vertices mapped back out of view space, with their vertex count. */
    private record ApertureMesh(GpuBuffer vertices, int count) {
    }

    /**
     * covered is the aperture polygon in view space, inverse maps it back out, and bounds is its
     * screen rectangle. meshMode is 1 for a normal cut or the two-triangle fallback, 2 for a cut
     * with a corner at z above -0.3, and 3 for the full window.
     */
    private record ApertureShape(
            List<Vector3f> covered, Matrix4f inverse, PortalScreenRect bounds, int meshMode) {
    }

    /**
     * Takes corners relative to the camera position, visits them in the order 0, 1, 3, 2, and
     * moves them into view space with the optical matrix (or the camera rotation when none is
     * given) before PortalSeam.cover cuts the ring.
     */
    private ApertureShape apertureShape(
            PortalFrame frame, Camera camera, Matrix4f optical,
            int surfaceWidth, int surfaceHeight) {
        Vec3d[] corners = frame.corners();
        int[] ring = {0, 1, 3, 2};
        Matrix4f view = optical != null ? optical
                : camera.getViewRotationMatrix(new Matrix4f());
        Matrix4f inverse = new Matrix4f(view).invert();
        Vec3d origin = Vec3d.of(camera.position());
        List<Vector3f> viewRing = new ArrayList<>(ring.length);
        for (int index : ring) {
            Vec3d relative = corners[index].subtract(origin);
            Vector4f transformed = view.transform(new Vector4f(
                    (float) relative.x(), (float) relative.y(),
                    (float) relative.z(), 1.0F));
            viewRing.add(new Vector3f(transformed.x, transformed.y, transformed.z));
        }
        // Cut the projected quad to the view; meshMode records how the mesh was
        // built, for tracing.
        List<Vector3f> covered = PortalSeam.cover(viewRing);
        int meshMode = 1;
        for (Vector3f corner : viewRing) {
            if (corner.z > -0.3F) meshMode = 2;
        }
        if (covered.size() < 3) {
            // Nothing usable is left: an eye just behind the plane and inside the
            // aperture sees the full window, anything else falls back to two
            // triangles over the raw quad.
            Vec3d eye = Vec3d.of(camera.position());
            // Example: an eye 0.3 behind the plane (distance -0.3) and inside the aperture gets
            // the full window. At -0.7, or anywhere in front of the plane, it gets the two
            // triangles 0,1,2 and 0,2,3 of the ring.
            double distance = frame.signedDistance(eye);
            meshMode = 1;
            if (distance <= 0.0 && distance > -0.6
                    && PortalFrame.insideAperture(frame.localOf(eye), 0.0)) {
                covered = PortalSeam.fullWindow();
                meshMode = 3;
            } else {
                covered = new ArrayList<>();
                int[] fallback = {0, 1, 2, 0, 2, 3};
                for (int index : fallback) covered.add(viewRing.get(index));
            }
        }
        // Screen bounds always use baseProjection and the given surface size, whichever matrix
        // built the polygon.
        PortalScreenRect bounds = PortalScreenRect.covering(
                covered, baseProjection, surfaceWidth, surfaceHeight);
        return new ApertureShape(covered, inverse, bounds, meshMode);
    }

    /**
     * Each vertex is 7 floats (28 bytes): its view-space point mapped back by the stored inverse,
     * followed by the same screen-rectangle origin and size for every vertex. Example: a
     * six-vertex fallback mesh takes 168 bytes, and count 6 is returned with the buffer.
     */
    private ApertureMesh apertureVertices(ApertureShape shape) {
        List<Vector3f> covered = shape.covered();
        PortalScreenRect bounds = shape.bounds();
        // The staging bytes live on the thread's MemoryStack and are popped when this block
        // closes, after createBuffer has been called.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Per vertex: position, then the screen rectangle's origin and size.
            ByteBuffer bytes = stack.malloc(covered.size() * 7 * Float.BYTES);
            for (Vector3f vertex : covered) {
                Vector4f world = shape.inverse().transform(new Vector4f(
                        vertex.x, vertex.y, vertex.z, 1.0F));
                bytes.putFloat(world.x).putFloat(world.y).putFloat(world.z)
                        .putFloat(bounds.minU()).putFloat(bounds.minV())
                        .putFloat(bounds.widthU()).putFloat(bounds.heightV());
            }
            bytes.flip();
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "MelneVex portal aperture", 32, bytes);
            return new ApertureMesh(buffer, covered.size());
        }
    }
    /**
     * Two triangles in normalized device coordinates covering -1..1 on x and y at z 0: 18 floats,
     * 72 bytes.
     */
    private GpuBuffer fullscreenVertices() {
        float[] vertices = {
                -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0
        };
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer bytes = stack.malloc(vertices.length * Float.BYTES);
            for (float v : vertices) {
                bytes.putFloat(v);
            }
            bytes.flip();
            return RenderSystem.getDevice().createBuffer(
                    () -> "MelneVex full-window preview", 32, bytes);
        }
    }

    /**
     * Called at the start of each prepare that passes its guards. Last frame's views are retired
     * with the new frame number and closed once they are three frames older. Example: views made
     * while frame was 10 are retired at 11 and closed at 14. Every target used last frame goes
     * back to the pool.
     */
    private void releaseFrameResources() {
        frame++;

        for (View view : allocatedViews) {
            retiredViews.add(new RetiredView(view, frame));
        }
        allocatedViews.clear();
        retiredViews.removeIf(retired -> {
            if (frame - retired.frame() < 3L) {
                return false;
            }
            retired.view().close();
            return true;
        });
        for (RenderTarget target : usedTargets) {
            pool.release(target);
        }
        usedTargets.clear();
    }

    /**
     * Closes every mesh, releases and frees every pooled resource, and resets static and shared
     * state (activeLightmap, render scope, diagnostics, globals), so a new engine starts from
     * nothing.
     */
    @Override
    public void close() {
        for (View view : allocatedViews) {
            view.close();
        }
        // Close every mesh before the pool frees the render targets.
        for (RetiredView retired : retiredViews) {
            retired.view().close();
        }
        allocatedViews.clear();
        retiredViews.clear();
        for (RenderTarget target : usedTargets) {
            pool.release(target);
        }
        usedTargets.clear();
        mainViews = List.of();
        mainBatch = null;
        predictionTarget = null;
        lastViewTarget = null;
        pool.freeAll();
        projections.freeAll();
        fogLeases.freeAll();
        lightmaps.freeAll();
        activeLightmap = null;
        if (fullscreenVertices != null) {
            fullscreenVertices.close();
            fullscreenVertices = null;
        }
        PortalRenderScope.reset();
        PortalRenderDiagnostics.reset();
        globals.reset();
        cameraSeam.reset();
    }

    /**
     * Two projection buffers leased together per view: perspective receives the unclipped color
     * projection, and clipped receives the one handed to RenderSystem for the render.
     */
    private static final class ProjectionPair implements AutoCloseable {
        final ProjectionMatrixBuffer perspective = new ProjectionMatrixBuffer("MelneVex portal sky");
        final ProjectionMatrixBuffer clipped = new ProjectionMatrixBuffer("MelneVex portal terrain");

        @Override
        public void close() {
            perspective.close();
            clipped.close();
        }
    }

    /**
     * frame is the counter value at the time the view was retired.
     */
    private record RetiredView(View view, long frame) {
    }

    /**
     * projection is the clipped buffer for a remote batch and null for mainBatch; transforms holds
     * the view rotation.
     */
    private record CompositeBatch(
            List<View> views, GpuBufferSlice projection, GpuBufferSlice transforms) {
    }

    /**
     * Only the aperture vertex buffer is owned here; the target belongs to the pool, so close
     * leaves it alone.
     */
    private static final class View implements AutoCloseable {
        final PortalEndpoint source;
        final RenderTarget target;
        final GpuBuffer vertices;
        final int vertexCount;

        View(PortalEndpoint source, RenderTarget target, GpuBuffer vertices, int vertexCount) {
            this.source = source;
            this.target = target;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
        }

        @Override
        public void close() {
            vertices.close();
        }
    }
}
