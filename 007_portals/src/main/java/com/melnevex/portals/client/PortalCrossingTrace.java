package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.util.Util;

import org.joml.Vector3fc;

/**
 * Frame-by-frame trace of what happens when something crosses a portal. For every frame it records
 * chunk applies and drops, dirtied sections, compile backlogs, portal views drawn and their cost, the
 * lightmap state, the distance to the nearest doorway, the mesh mode and GC activity. A window of rows
 * around any frame where something crossed, and every slow frame, is written as CSV to
 * {@code melnevex-portal-trace/} in the game folder. Off by default.
 */
public final class PortalCrossingTrace {

    /** Frames kept from before the crossing. */
    private static final int BEFORE = 60;

    /** Frames kept after the crossing. */
    private static final int AFTER = 120;

    /**
     * A frame longer than this, about 30 fps, is also kept in the slow-frame list whether or not a
     * crossing is near.
     */
    private static final double SLOW_FRAME_MS = 33.0;
    private static final int SLOW_ROWS_PER_FILE = 50;

    private static final String HEADER = "frame,ms_since_cross,frame_ms,world,seamless,crossed,lightmap_update,"
            + "sky_factor,sky_r,sky_g,sky_b,ambient_r,ambient_g,ambient_b,"
            + "chunks_vanilla,chunks_remote,chunks_dropped,dirty_sections,compile_main,compile_views,"
            + "views,view_pixels,views_ms,eye_to_doorway,mesh,gc";

    public static final int MESH_NONE = 0;
    /** The quad mesh. */
    public static final int MESH_QUAD = 1;
    /** The near-plane mesh. */
    public static final int MESH_NEAR_PLANE = 2;
    /** The full-window mesh. */
    public static final int MESH_FULL_WINDOW = 3;

    /**
     * Volatile because enabled may be read and flipped from a thread other than the one recording
     * rows.
     */
    private static volatile boolean enabled;

    // Counted during a frame and emitted in that frame's row.
    private static int chunksVanilla;
    private static int chunksRemote;
    private static int chunksDropped;
    private static int dirtySections;
    private static int views;
    private static int viewPixels;
    private static long viewsNanos;
    private static int mesh;
    private static String crossed = "";

    private static long frame;
    private static long rowStartNanos;
    private static long lastCrossNanos = Long.MIN_VALUE;
    // Total GC count at the previous row; negative until the first sample.
    private static long gcCount = -1;

    /** The most recent rows, kept for the start of a crossing capture. */
    private static final ArrayDeque<String> recent = new ArrayDeque<>();
    /** Rows of the crossing capture in progress, or null; {@link #captureLeft} rows remain. */
    private static List<String> capture;
    private static int captureLeft;
    /** Every row that ran long, however far from a crossing. */
    private static final List<String> slow = new ArrayList<>();

    private PortalCrossingTrace() {
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Turning it off writes whatever is held and frees the buffers.
     */
    public static void setEnabled(boolean on) {
        if (enabled == on) {
            return;
        }
        enabled = on;
        if (on) {
            reset();
            return;
        }
        // A capture cut short by disabling is still written, with fewer than AFTER rows after the
        // crossing.
        if (capture != null) {
            write("crossing", capture);
        }
        if (!slow.isEmpty()) {
            write("slow-frames", slow);
        }
        reset();
    }

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("melnevex-portal-trace");
    }

    // --- Evidence, counted during the frame ---

    /** A chunk was applied, from a remote world or from vanilla. */
    public static void chunkApplied(boolean remote) {
        if (!enabled) {
            return;
        }
        if (remote) {
            chunksRemote++;
        } else {
            chunksVanilla++;
        }
    }

    /** A chunk was dropped. */
    public static void chunkDropped() {
        if (enabled) {
            chunksDropped++;
        }
    }

    public static void sectionDirtied() {
        if (enabled) {
            dirtySections++;
        }
    }

    public static void viewsDrawn(int count, int pixels, long nanos) {
        if (!enabled) {
            return;
        }
        views += count;
        viewPixels += pixels;
        viewsNanos += nanos;
    }

    public static void mesh(int mode) {
        // Keeps the highest mode seen this frame. MESH_NONE is 0, so any recorded mode wins over
        // the reset value.
        if (enabled && mode > PortalCrossingTrace.mesh) {
            PortalCrossingTrace.mesh = mode;
        }
    }

    /**
     * Something crossed a portal during this frame; starts or extends a crossing capture.
     */
    public static void crossed(String description) {
        if (!enabled) {
            return;
        }
        // Several crossings in one frame are joined into one description, for example "a then b".
        crossed = crossed.isEmpty() ? description : crossed + " then " + description;
    }

    /**
     * Called once per rendered frame. Emits the row for the frame that just ended and resets the
     * per-frame counters.
     */
    public static void frameBoundary() {
        if (!enabled) {
            return;
        }
        long now = System.nanoTime();
        // Zero marks "no frame started yet", so the first boundary after enabling only starts
        // timing and emits nothing.
        if (rowStartNanos != 0) {
            String row = row(now);
            boolean crossedThisRow = !crossed.isEmpty();
            double frameMs = (now - rowStartNanos) / 1_000_000.0;
            if (frameMs > SLOW_FRAME_MS) {
                slow.add(row);
                // Writes a slow-frame file every 50 rows and starts a new list, so memory use
                // stays bounded.
                if (slow.size() >= SLOW_ROWS_PER_FILE) {
                    write("slow-frames", slow);
                    slow.clear();
                }
            }
            if (capture != null) {
                capture.add(row);
                // A second crossing during a capture keeps recording AFTER rows from the most recent one.
                if (crossedThisRow) {
                    captureLeft = AFTER;
                }
                // The crossing row itself counts against AFTER. With the default, a capture holds
                // up to 60 earlier rows plus 120 rows from the crossing on.
                if (--captureLeft <= 0) {
                    write("crossing", capture);
                    capture = null;
                }
            } else if (crossedThisRow) {
                // Seeded from recent before the current row is appended to it, so the crossing row
                // is not duplicated.
                capture = new ArrayList<>(recent);
                capture.add(row);
                captureLeft = AFTER;
            }
            // recent is capped at BEFORE rows, so a new capture never starts with more than 60
            // earlier rows.
            recent.addLast(row);
            while (recent.size() > BEFORE) {
                recent.removeFirst();
            }
        }
        rowStartNanos = now;
        frame++;
        chunksVanilla = 0;
        chunksRemote = 0;
        chunksDropped = 0;
        dirtySections = 0;
        views = 0;
        viewPixels = 0;
        viewsNanos = 0;
        mesh = MESH_NONE;
        crossed = "";
    }

    private static String row(long now) {
        Minecraft mc = Minecraft.getInstance();
        if (!crossed.isEmpty()) {
            // Must run before sinceCross is computed, so a crossing row reports 0.0 ms since the
            // crossing.
            lastCrossNanos = rowStartNanos;
        }
        LightmapRenderState light = mc.gameRenderer.gameRenderState().lightmapRenderState;
        Vector3fc sky = light.skyLightColor;
        Vector3fc ambient = light.ambientColor;
        LevelRenderer main = mc.levelRenderer;
        int compileMain = main != null && main.sectionRenderDispatcher() != null
                ? main.sectionRenderDispatcher().getCompileQueueSize() : 0;
        PortalClient client = PortalClient.instanceOrNull();
        int compileViews = client == null ? 0 : PortalClient.runtime().compileQueueOutside(main);
        String sinceCross = lastCrossNanos == Long.MIN_VALUE ? ""
                : String.format(Locale.ROOT, "%.1f", (rowStartNanos - lastCrossNanos) / 1_000_000.0);
        // The argument order must match HEADER column for column; adding a column means changing
        // both.
        return String.format(Locale.ROOT,
                "%d,%s,%.2f,%s,%s,%s,%b,%.4f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,"
                        + "%d,%d,%d,%d,%d,%d,%d,%d,%.2f,%s,%d,%d",
                frame,
                sinceCross,
                (now - rowStartNanos) / 1_000_000.0,
                mc.level == null ? "none" : mc.level.dimension().identifier(),
                PortalSeamless.traceState(),
                csv(crossed),
                light.needsUpdate,
                light.skyFactor,
                sky.x(), sky.y(), sky.z(),
                ambient.x(), ambient.y(), ambient.z(),
                chunksVanilla, chunksRemote, chunksDropped, dirtySections,
                compileMain,
                compileViews,
                views,
                viewPixels,
                viewsNanos / 1_000_000.0,
                eyeToDoorway(mc),
                mesh,
                gcDelta());
    }

    /**
     * Signed distance of the camera from the plane of the nearest open doorway in the current
     * dimension, or empty when there is none.
     */
    private static String eyeToDoorway(Minecraft mc) {
        PortalClient client = PortalClient.instanceOrNull();
        Camera camera = mc.gameRenderer.mainCamera();
        if (client == null || mc.level == null || camera == null || !camera.isInitialized()) {
            return "";
        }
        Vec3d eye = Vec3d.of(camera.position());
        PortalEndpoint nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (PortalEndpoint endpoint : PortalClient.worlds().endpoints()) {
            if (!endpoint.open() || !endpoint.dimension().equals(mc.level.dimension())) {
                continue;
            }
            // Nearest is chosen by squared distance to the centre, but the reported value is the
            // signed distance from the frame's plane.
            double distance = endpoint.center().subtract(eye).lengthSquared();
            if (distance < best) {
                best = distance;
                nearest = endpoint;
            }
        }
        if (nearest == null) {
            return "";
        }
        return String.format(Locale.ROOT, "%.3f", nearest.frame().signedDistance(eye));
    }

    private static long gcDelta() {
        long total = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            total += Math.max(0, bean.getCollectionCount());
        }
        // The first sample reports 0 instead of the total collections since the JVM started.
        long delta = gcCount < 0 ? 0 : total - gcCount;
        gcCount = total;
        return delta;
    }

    private static String csv(String text) {
        // Inner double quotes become single quotes, so a description never breaks the quoted CSV
        // field.
        return text.isEmpty() ? "" : "\"" + text.replace("\"", "'") + "\"";
    }

    private static void write(String kind, List<String> rows) {
        List<String> lines = new ArrayList<>(rows.size() + 1);
        lines.add(HEADER);
        lines.addAll(rows);
        // Written on the IO pool so the file write stays off the render thread.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT));
        Path file = folder().resolve(kind + "-" + stamp + ".csv");
        // The row list is copied into lines first, so clearing slow or dropping capture afterwards
        // cannot alter the file being written.
        Util.ioPool().execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, lines, StandardOpenOption.CREATE_NEW);
                MelneVexPortals.LOGGER.info("Portal trace written to {}", file);
            } catch (IOException error) {
                MelneVexPortals.LOGGER.warn("Could not write portal trace {}", file, error);
            }
        });
    }

    private static void reset() {
        recent.clear();
        slow.clear();
        capture = null;
        captureLeft = 0;
        // Zero rowStartNanos makes the first frame after a reset a timing-only frame.
        rowStartNanos = 0;
        lastCrossNanos = Long.MIN_VALUE;
        gcCount = -1;
        frame = 0;
        crossed = "";
    }
}
