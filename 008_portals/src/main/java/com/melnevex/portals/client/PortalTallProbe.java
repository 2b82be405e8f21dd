/*
 * Runs an automated measurement tour of a generated tall planet and a baseline planet, driven by
 * client ticks. It records settle times, frame times, section counts and heap at each place, and
 * writes CSV rows, screenshots and optional heap histograms. register wires client ticks, render
 * frames and the watchdog abort, and start queues the setup onto the server thread. Setup loads or
 * creates both planets, picks the places with Spots and builds the plan. tick then steps each
 * scenario through pregeneration, teleport, arrival, settle (plus a dive), server quiesce and
 * save, a timed measurement, snapshot, screenshot and optional toggle comparisons, then returns to
 * the overworld and appends the rows. State lives in static fields, and server tasks hand results
 * back through volatile fields such as serverBusy, planned and flushing.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.perf.ChunkFlowMeter;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.mixin.wrap.WrapViewAreaAccess;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.management.ObjectName;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Visual and performance measurements on a Tall World: a Gen2 baseline before
 * and after, the lowland looking at a range, the peak looking down, a 1000
 * block dive, the slope, the sea and its floor. Each place records a settle
 * time, frame times, view and section counts and the heap. The places are
 * found by measuring the planet's own columns. Writes
 * captures/tall-&lt;rd&gt;-&lt;config&gt;-&lt;label&gt;.png and
 * captures/tallprobe-&lt;rd&gt;.csv.
 *
 * <p>Runs when capturing with {@code melnevex.capture.only} containing
 * {@code tall}. Options:
 *
 * <pre>
 * melnevex.tall.probe.rd=12
 * melnevex.tall.probe.tag=
 * melnevex.tall.probe.compare=true
 * melnevex.tall.probe.pregen=false
 * melnevex.tall.probe.histo=all
 * melnevex.tall.probe.scenarios=lowland,peak
 * </pre>
 *
 * Per-part timings of a place's settle need {@link Bench#ON} or
 * {@link Bench#TALL_PROBE}. Unset scenarios runs the whole list. The tag
 * names the run in the CSV and suffixes the file names.
 */
public final class PortalTallProbe {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Applied as the client render distance in start. It also sets the pregeneration ticket radius
     * (RD + 2) and the census square (RD + 3).
     */
    private static final int RD = Integer.getInteger("melnevex.tall.probe.rd", 12);
    private static final String TAG = System.getProperty("melnevex.tall.probe.tag", "").trim();
    private static final boolean COMPARE = Boolean.getBoolean("melnevex.tall.probe.compare");
    /**
     * Pregeneration stays on unless the property is exactly "false", ignoring case; any other
     * value keeps it on.
     */
    private static final boolean DO_PREGEN = !"false".equalsIgnoreCase(System.getProperty("melnevex.tall.probe.pregen", "true"));
    /**
     * Only the value "all" turns on histograms for every scenario and before the first teleport.
     * It also lengthens each histogram from 45 to 400 lines.
     */
    private static final boolean HISTO_ALL = "all".equalsIgnoreCase(System.getProperty("melnevex.tall.probe.histo", ""));
    /**
     * Scenario names separated by commas, semicolons or plus signs; plan keeps only the scenarios
     * whose names match exactly.
     */
    private static final String ONLY = System.getProperty("melnevex.tall.probe.scenarios", "").trim();
    /** Fixed seeds: every config and every run measures the same world. */
    private static final long TALL_SEED = 134216084578029L;
    private static final long BASE_SEED = 11L;
    /**
     * Length of the frame-recording window in the MEASURE phase, in wall-clock nanoseconds (10 s).
     */
    private static final long MEASURE_NANOS = 10_000_000_000L;
    /**
     * Consecutive still ticks that count as settled; at 20 ticks a second this is 2 s of no
     * change.
     */
    private static final int STABLE_TICKS = 40;
    /**
     * Tick cap on a settle or a comparison wait; at 20 ticks a second this is 45 s.
     */
    private static final int SETTLE_TIMEOUT_TICKS = 900;
    /** Ticks to wait for the server's loaded chunk count to stop changing. */
    private static final int QUIESCE_TIMEOUT_TICKS = 800;
    /** Hard bounds after which the probe gives up. */
    private static final long SETUP_LIMIT_MS = 240_000;
    /**
     * Wall-clock budget of one scenario from its teleport; a dive scenario gets DIVE_EXTRA_MS on
     * top, 180 s in all.
     */
    private static final long SCENARIO_LIMIT_MS = 120_000;
    private static final long DIVE_EXTRA_MS = 60_000;
    private static final long COMPARE_LIMIT_MS = 150_000;
    private static final long PREGEN_AREA_LIMIT_MS = 240_000;
    private static final String PROBE = "TALLPROBE";
    /**
     * A dive sinks this many blocks at DIVE_STEP a tick, so it takes 400 ticks, or 20 s at 20
     * ticks a second.
     */
    private static final int DIVE_DROP = 1000;
    private static final double DIVE_STEP = 2.5;

    /**
     * Phases in the order a scenario normally passes them. tick ignores IDLE and DONE, so the
     * probe sits in IDLE until start and stops at DONE.
     */
    private enum Phase {
        IDLE, SETUP, PREGEN, TELEPORT, ARRIVE, SETTLE, DIVE, QUIESCE, MEASURE, SNAPSHOT, SHOOT, COMPARE, RETURN, DONE
    }

    /**
     * One visit. A true dive adds the DIVE phase. compare is "view", "deep" or empty; empty skips
     * the COMPARE phase. worldHeight is copied into the CSV row.
     */
    private record Scenario(String name, ResourceKey<Level> dimension, double x, double y, double z,
            float yaw, float pitch, int worldHeight, boolean dive, String compare) {
    }

    /**
     * SCENARIOS is filled from planned once setup finishes. ROWS gathers one CSV line per snapshot
     * and is written by finish or by a watchdog abort.
     */
    private static final List<Scenario> SCENARIOS = new ArrayList<>();
    private static final List<String> ROWS = new ArrayList<>();
    private static volatile Phase phase = Phase.IDLE;
    /**
     * index points into SCENARIOS. ticks counts client ticks since the last phase change, and a
     * negative value delays the next teleport. stable counts consecutive unchanged samples. The
     * last* fields hold the previous sample, and are set to -1 so the first sample never matches.
     */
    private static int index;
    private static int ticks;
    private static int stable;
    private static int lastChunks;
    private static int lastBuilt;
    private static int lastQueue;
    private static int pregenArea;
    private static int compareStep;
    /**
     * System.nanoTime stamps. phaseStart serves PREGEN, QUIESCE and MEASURE; arrivedAt and
     * settledAt bound the settle time reported in the CSV.
     */
    private static long phaseStart;
    private static long arrivedAt;
    private static long settledAt;
    private static long setupStart;
    private static boolean settleTimedOut;
    /** Results of the server-side setup, picked up by the client tick. */
    private static volatile @Nullable List<Scenario> planned;
    private static volatile @Nullable String setupError;
    /**
     * Each entry is {dimension key, ChunkPos, name of the first scenario in that chunk}; the list
     * is empty when pregeneration is off.
     */
    private static volatile @Nullable List<Object[]> pregenAreas;
    /**
     * Assigned by the server task that adds the ticket. It stays null until that task runs, which
     * pregen treats as still loading.
     */
    private static volatile @Nullable CompletableFuture<?> pregenFuture;
    /** Set while a queued server task has not yet finished. */
    private static volatile boolean serverBusy;
    /**
     * Server chunk count at the previous quiesce tick, and the quiesce and save-flush durations
     * written to the CSV.
     */
    private static int lastServerChunks;
    private static int quiesceTicks;
    private static long quiesceMs;
    private static long flushMs;
    /**
     * True while the queued save of every level runs; quiesce waits for it to clear.
     */
    private static volatile boolean flushing;
    /**
     * Counter values taken at arrival (the *AtArrive fields) and their differences over the settle
     * (the settle* fields), reported per scenario.
     */
    private static long compilesAtArrive;
    private static long compileNanosAtArrive;
    private static long waterAtArrive;
    private static long settleCompiles;
    private static long settleCompileNanos;
    private static long settleWater;
    private static ChunkFlowMeter.Snapshot flowAtArrive = ChunkFlowMeter.snapshot();
    /**
     * Starts as a zero difference so a snapshot before any settle reads all zeros.
     */
    private static ChunkFlowMeter.Snapshot settleFlow = flowAtArrive.minus(flowAtArrive);
    /** Per-part settle accounting. */
    private static final boolean FLOW = Bench.ON || Bench.TALL_PROBE;
    /**
     * Frame time added while meshing (meshWallNanos) or while meshing or chunk flow was under way
     * (activeNanos). The AtStill copies are taken when the final still run begins, so the
     * confirming still ticks are left out.
     */
    private static long meshWallNanos;
    private static long activeNanos;
    private static long meshWallAtStill;
    private static long activeAtStill;
    private static long settleMeshWall;
    private static long settleActive;
    /**
     * Compile count, maximum free buffer count and busy state at the previous frame, used by
     * settleFrame to judge each frame interval.
     */
    private static long compilesAtFrame;
    private static int freeBuffersMax;
    private static boolean meshBusyAtFrame;
    private static ChunkFlowMeter.Snapshot flowAtFrame = flowAtArrive;
    /**
     * Frame intervals in nanoseconds, room for 65536. Frames past capacity are dropped; a 10 s
     * window capped at 260 fps needs about 2600.
     */
    private static final long[] FRAMES = new long[1 << 16];
    private static int frameCount;
    private static long lastFrame;
    private static boolean recording;
    /**
     * Null until a dive finishes. settle uses it to tell the settle at the dive's top (null) from
     * the settle at the bottom (set).
     */
    private static double @Nullable [] diveStats;
    private static long scenarioStart;
    private static long compareStart;
    /**
     * Toggle values taken when the comparison starts, so the last comparison step can restore
     * them.
     */
    private static boolean compareView;
    private static boolean compareDeep;
    /**
     * Column order must match the cells built in snapshot. writeCsv compares this text with an
     * existing file's first line.
     */
    private static final String CSV_HEADER = "run,rd,config,scenario,world_height,settle_ms,"
            + "settle_timeout,compiles,compile_ms,water_skipped,fps_mean,fps_p5,fps_p1,"
            + "frame_p50_ms,frame_p95_ms,frame_p99_ms,frames,heap_mb,heap_max_mb,view_sections,"
            + "built_meshed,built_empty,uncompiled,drawn,drawn_meshed,client_chunks,"
            + "sec_total,sec_air,sec_single,sec_mixed,state_mb,dive_fps_mean,"
            + "dive_frame_p95_ms,dive_frame_p99_ms,dive_frames_over_50ms,x,y,z,"
            + "server_chunks,quiesce_ms,throttle,flush_ms,"
            + "settle_chunks_sent,settle_send_batches,settle_send_ms,settle_installs,"
            + "settle_install_ms,settle_build_ms,settle_light_apply_ms,settle_light_enable_ms,"
            + "settle_light_poll_ms,settle_client_light_ms,settle_batches_acked,"
            + "vanilla_us_per_chunk,vanilla_chunks_per_tick,"
            + "settle_mesh_wall_ms,settle_active_ms";

    private PortalTallProbe() {
    }

    /**
     * Installs the hooks only when screen capture is enabled and melnevex.capture.only contains
     * "tall"; the probe itself begins when ScreenCapture runs the "tall_probe" entry, which calls
     * start.
     */
    static void register() {
        if (!ScreenCapture.ENABLED || !System.getProperty("melnevex.capture.only", "").contains("tall")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        // On a watchdog abort, stop and keep the rows of what already ran.
        ProbeWatchdog.onAbort(reason -> {
            recording = false;
            phase = Phase.DONE;
            if (!ROWS.isEmpty()) {
                writeCsv(Minecraft.getInstance());
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post event) -> frame());
        ScreenCapture.registerWhole("tall_probe", player -> {
            start();
            return null;
        });
    }

    /**
     * The probe places, found by measuring the planet's own columns on a grid.
     * Coordinates are block positions. peak looks at below, the lowest point
     * 256 blocks around it; lowland looks at range, the steepest rise seen
     * from low ground between 192 and 640 blocks away. sea is the abyss column
     * farthest offshore; slope is water whose floor lies between 250 and 420
     * blocks down, closest to 320. Every site keeps EDGE blocks from the
     * world's border.
     */
    public record Spots(Spots.Place lowland, Spots.Place range, Spots.Place peak, Spots.Place below, Spots.Place sea,
            Spots.Place slope) {
        /** Measurement stride of the grid. */
        public static final int STEP = 48;
        /**
         * Minimum floor depth of a sea column.
         */
        static final int ABYSS = 1100;
        /**
         * Floor-depth window for the slope site and the depth preferred within it.
         */
        static final int SLOPE_MIN = 250;
        static final int SLOPE_MAX = 420;
        static final int SLOPE_BEST = 320;
        /**
         * Altitude bounds, above ground level 63, for a lowland site.
         */
        static final int LOW_MIN = 4;
        static final int LOW_MAX = 90;
        /**
         * Horizontal distance window between a lowland and the range it looks at.
         */
        static final int RANGE_NEAR = 192;
        static final int RANGE_FAR = 640;
        /** Distance every site keeps from the world's border. */
        static final int EDGE = 320;

        /** One measured site: its place and the ground height found there. */
        public record Place(int x, int z, int ground) {
            /**
             * Height above 63, the base that highLine in pick also uses.
             */
            int altitude() {
                return ground - 63;
            }
        }

        /**
         * Scans one column per 48-block cell, starting at 24, so each sample sits mid-cell. Every
         * dry column enters land, even near the border, but only inside columns can be the peak,
         * sea or slope. The sea is the abyss column with the largest -shore. The slope is the
         * column whose floor depth is closest to 320; with floors of 300 and 340 both 20 off, the
         * first one scanned wins because the test is strict. It throws when any of the three is
         * missing, then refines the peak and derives range, lowland and below.
         */
        static Spots pick(PlanetModel model) {
            if (!model.isTall()) {
                throw new IllegalArgumentException("the tall probe needs a Tall World");
            }
            int wx = model.settings().blocksX();
            int wz = model.settings().blocksZ();
            List<Place> land = new ArrayList<>();
            Place peak = null;
            Place sea = null;
            Place slope = null;
            double seaOffshore = Double.NEGATIVE_INFINITY;
            double slopeMiss = Double.POSITIVE_INFINITY;
            for (int z = 24; z < wz; z += STEP) {
                for (int x = 24; x < wx; x += STEP) {
                    TallColumn c = model.tallColumn(x, z);
                    Place here = new Place(x, z, c.ground());
                    boolean inside = inside(x, z, wx, wz);
                    if (dry(c)) {
                        land.add(here);
                        if (inside && (peak == null || c.ground() > peak.ground())) {
                            peak = here;
                        }
                    } else if (c.water() && inside) {
                        // Needs a floor at least ABYSS deep. Among those, the column with the most
                        // negative shore value wins.
                        if (c.floorDepth() >= ABYSS && -c.shore() > seaOffshore) {
                            seaOffshore = -c.shore();
                            sea = here;
                        }
                        double miss = Math.abs(c.floorDepth() - SLOPE_BEST);
                        if (c.floorDepth() >= SLOPE_MIN && c.floorDepth() <= SLOPE_MAX && miss < slopeMiss) {
                            slopeMiss = miss;
                            slope = here;
                        }
                    }
                }
            }
            if (peak == null || sea == null || slope == null) {
                throw new IllegalStateException("no " + (peak == null ? "dry land"
                        : sea == null ? "abyss" : "slope") + " found on the Tall World's "
                        + STEP + "-block grid");
            }
            peak = refinePeak(model, peak, wx, wz);
            // A range stands at least 300 blocks above sea level, or half the peak's altitude.
            int highLine = 63 + Math.max(300, peak.altitude() / 2);
            // Highs may lie near the border; only the lowland end of a rise must be inside it.
            List<Place> highs = land.stream().filter(p -> p.ground() >= highLine).toList();
            Place[] rise = rise(land, highs, wx, wz);
            if (rise == null) {
                throw new IllegalStateException("no lowland within " + RANGE_FAR
                        + " blocks of a range");
            }
            return new Spots(rise[0], rise[1], peak, lowestAround(model, peak, 256), sea, slope);
        }

        /**
         * The low ground inside the border and the steepest rise seen from it among {@code highs},
         * as {lowland, range}, or null when no high ground lies in reach of low ground.
         */
        public static Place[] rise(List<Place> land, List<Place> highs, int wx, int wz) {
            Place lowland = null;
            Place range = null;
            double steepest = Double.NEGATIVE_INFINITY;
            for (Place low : land) {
                if (low.altitude() < LOW_MIN || low.altitude() > LOW_MAX
                        || !inside(low.x(), low.z(), wx, wz)) {
                    continue;
                }
                for (Place high : highs) {
                    int dx = wrap(high.x() - low.x(), wx);
                    int dz = wrap(high.z() - low.z(), wz);
                    double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                    if (distance < RANGE_NEAR || distance > RANGE_FAR) {
                        continue;
                    }
                    double angle = Math.atan2(high.ground() - low.ground(), distance);
                    if (angle > steepest) {
                        steepest = angle;
                        lowland = low;
                        range = new Place(low.x() + dx, low.z() + dz, high.ground());
                    }
                }
            }
            return lowland == null ? null : new Place[] {lowland, range};
        }

        /** Land whose water level is at most one block above the ground. */
        private static boolean dry(TallColumn c) {
            // Water columns are never dry, and neither is a column whose water level stands more
            // than one block above its ground.
            return !c.water() && c.waterLevel() <= c.ground() + 1;
        }

        /**
         * Half-open bounds: x may equal EDGE but must stay below wx - EDGE, and the same holds for
         * z.
         */
        public static boolean inside(int x, int z, int wx, int wz) {
            return x >= EDGE && x < wx - EDGE && z >= EDGE && z < wz - EDGE;
        }

        /** The highest dry column within a stride of the grid's peak, on an 8-block grid. */
        private static Place refinePeak(PlanetModel model, Place start, int wx, int wz) {
            Place best = start;
            for (int dz = -STEP; dz <= STEP; dz += 8) {
                for (int dx = -STEP; dx <= STEP; dx += 8) {
                    int x = start.x() + dx;
                    int z = start.z() + dz;
                    if (!inside(x, z, wx, wz)) {
                        continue;
                    }
                    TallColumn c = model.tallColumn(x, z);
                    if (dry(c) && c.ground() > best.ground()) {
                        best = new Place(x, z, c.ground());
                    }
                }
            }
            return best;
        }

        /**
         * Samples 8 points on a circle at 45° steps and keeps the lowest; ties keep the first
         * sampled. Heights come from FarTerrainService.surface rather than tallColumn. Example: at
         * distance 256 the diagonal offsets are round(256 × 0.7071) = 181 on each axis.
         */
        public static Place lowestAround(PlanetModel model, Place centre, int distance) {
            Place lowest = null;
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                int x = centre.x() + (int) Math.round(Math.cos(angle) * distance);
                int z = centre.z() + (int) Math.round(Math.sin(angle) * distance);
                int ground = FarTerrainService.surface(model, x, z).ground();
                if (lowest == null || ground < lowest.ground()) {
                    lowest = new Place(x, z, ground);
                }
            }
            return lowest;
        }

        /** The signed shortest distance across the wrap, for direction alone. */
        static int wrap(int d, int size) {
            return Math.floorMod(d + size / 2, size) - size / 2;
        }
    }

    /** Yaw facing from the camera towards the target around the vertical axis. */
    static float yawTo(double x0, double z0, double x1, double z1) {
        return (float) Math.toDegrees(Math.atan2(z1 - z0, x1 - x0)) - 90;
    }

    /** Pitch from the camera towards the target, clamped to min and max. */
    static float pitchTo(double y0, double y1, double distance, float min, float max) {
        // Positive when the target lies below the camera, which tilts the view down. Example: 100
        // blocks above and 100 blocks away gives 45°, then clamped to [min, max].
        return Math.clamp((float) Math.toDegrees(Math.atan2(y0 - y1, distance)), min, max);
    }

    /** The visits in order; the baseline brackets them, first and last. */
    private static List<Scenario> plan(Spots s, ServerLevel tall, ServerLevel gen2) {
        ResourceKey<Level> t = tall.dimension();
        int height = tall.getHeight();
        int top = tall.getMaxY();
        List<Scenario> out = new ArrayList<>();
        out.add(gen2Scenario("base_gen2", gen2));
        Spots.Place low = s.lowland();
        Spots.Place range = s.range();
        Spots.Place peak = s.peak();
        Spots.Place below = s.below();
        double lx = low.x() + 0.5;
        double lz = low.z() + 0.5;
        double ly = low.ground() + 4;
        double rangeDistance = Math.hypot(range.x() - low.x(), range.z() - low.z());
        float toRange = yawTo(lx, lz, range.x() + 0.5, range.z() + 0.5);
        float up = pitchTo(ly, range.ground(), rangeDistance, -40, -10);
        out.add(new Scenario("lowland", t, lx, ly, lz, toRange, up, height, false, "view"));
        double py = peak.ground() + 4;
        out.add(new Scenario("peak", t, peak.x() + 0.5, py, peak.z() + 0.5,
                yawTo(peak.x(), peak.z(), below.x(), below.z()),
                pitchTo(py, below.ground(), Math.hypot(below.x() - peak.x(), below.z() - peak.z()), 20, 75),
                height, false, "view"));
        // The dive starts 50 blocks plus DIVE_DROP above the lowland ground, but no higher than 16
        // below the world's top, so dive ends DIVE_DROP below this y.
        double diveTop = Math.min(low.ground() + 50 + DIVE_DROP, top - 16);
        out.add(new Scenario("dive", t, lx, diveTop, lz, toRange, 20, height, true, ""));
        out.add(new Scenario("slope", t, s.slope().x() + 0.5, 70, s.slope().z() + 0.5,
                90, 50, height, false, "view"));
        out.add(new Scenario("sea", t, s.sea().x() + 0.5, 70, s.sea().z() + 0.5,
                90, 60, height, false, "deep"));
        out.add(new Scenario("floor", t, s.sea().x() + 0.5, s.sea().ground() + 4,
                s.sea().z() + 0.5, 90, 10, height, false, ""));
        if (COMPARE) {
            // Same place as "lowland", looking up.
            out.add(new Scenario("lowland_up", t, lx, ly, lz, toRange, -40, height, false, "view"));
        }
        out.add(gen2Scenario("base_gen2_end", gen2));
        if (!ONLY.isEmpty()) {
            List<String> keep = Arrays.stream(ONLY.split("[,;+]")).map(String::trim).toList();
            out.removeIf(scenario -> !keep.contains(scenario.name()));
            if (out.isEmpty()) {
                throw new IllegalStateException("no scenario matches melnevex.tall.probe.scenarios=" + ONLY);
            }
        }
        return out;
    }

    /** The baseline Gen2 planet's arrival place. */
    private static Scenario gen2Scenario(String name, ServerLevel gen2) {
        // Index 0 and index 2 of arrival are used as the x and z block coordinates.
        PlanetModel model = PlanetWorlds.generator(gen2).orElseThrow().model();
        int[] arrival = model.arrival();
        double ground = model.column(arrival[0], arrival[2]).height();
        return new Scenario(name, gen2.dimension(), arrival[0] + 0.5, ground + 4, arrival[2] + 0.5,
                -90, -12, gen2.getHeight(), false, "");
    }

    private static ServerLevel tallLevel(MinecraftServer server) {
        // Reuses a tall planet whose id starts with "tallprobe_" if one exists; otherwise creates
        // it from the fixed seed, so later runs load it from disk.
        ServerLevel found = findPlanet(server, "tallprobe_", true);
        if (found != null) {
            return found;
        }
        PlanetSettings settings = PlanetSettings.tall(TALL_SEED, 512,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);
        return PlanetWorlds.create(server, "tallprobe", settings).orElseThrow();
    }

    private static ServerLevel gen2Level(MinecraftServer server) {
        ServerLevel found = findPlanet(server, "tallbase_", false);
        if (found != null) {
            return found;
        }
        PlanetSettings settings = new PlanetSettings(BASE_SEED, 256, 256,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45, true, false);
        return PlanetWorlds.create(server, "tallbase", settings).orElseThrow();
    }

    /** An existing probe planet of the requested shape whose id starts with the prefix. */
    private static @Nullable ServerLevel findPlanet(MinecraftServer server, String prefix, boolean tall) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            boolean kind = definition.generator().planet().map(s -> s.isTall() == tall).orElse(false);
            if (kind && definition.id().getPath().startsWith(prefix)) {
                return PortalCommandHooks.manager().ensureLoaded(server, definition)
                        .orElseThrow();
            }
        }
        return null;
    }

    /**
     * Fixes the render settings so runs compare: RD render distance, no vsync, a 260 fps cap and
     * no throttling unless minimised. It hides the HUD, moves to SETUP, and leaves the world and
     * place work to a server-thread task.
     */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            LOGGER.error("TALLPROBE needs a singleplayer world; nothing measured");
            phase = Phase.DONE;
            return;
        }
        Options options = mc.options;
        options.renderDistance().set(RD);
        options.enableVsync().set(false);
        options.framerateLimit().set(260);
        options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
        LOGGER.info("{} start: rd {} config {} max heap {} MB tag '{}' compare {}", PROBE, RD, config(),
                Runtime.getRuntime().maxMemory() >> 20, TAG, COMPARE);
        phase = Phase.SETUP;
        setupStart = System.nanoTime();

        // Existing planets load from disk; the first run generates them.
        serverBusy = true;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                // Freezes time, weather and mob spawning, so every scenario renders under the same
                // conditions.
                CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
                for (String command : List.of("gamerule advance_time false",
                        "gamerule advance_weather false", "gamerule spawn_mobs false",
                        "weather clear", "time set noon")) {
                    server.getCommands().performPrefixedCommand(source, command);
                }
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SPECTATOR);
                long begun = System.nanoTime();
                ServerLevel tall = tallLevel(server);
                ServerLevel gen2 = gen2Level(server);
                long worldsMs = (System.nanoTime() - begun) / 1_000_000;
                Spots spots = Spots.pick(PlanetWorlds.generator(tall)
                        .orElseThrow().model());
                long spotsMs = (System.nanoTime() - begun) / 1_000_000 - worldsMs;
                LOGGER.info("{} setup: Tall planet {} (height {}), baseline {}, ready in {} ms; "
                        + "places picked in {} ms: lowland {} (range {} at {} blocks), "
                        + "peak {} (looking at {}), sea {}, slope {}",
                        PROBE, tall.dimension().identifier(), tall.getHeight(),
                        gen2.dimension().identifier(), worldsMs, spotsMs,
                        spots.lowland(), spots.range(),
                        (int) Math.hypot(spots.range().x() - spots.lowland().x(),
                                spots.range().z() - spots.lowland().z()),
                        spots.peak(), spots.below(), spots.sea(), spots.slope());
                List<Scenario> list = plan(spots, tall, gen2);
                // Every distinct arrival chunk once, in plan order.
                List<Object[]> areas = new ArrayList<>();
                for (Scenario s : list) {
                    // Floor then an arithmetic shift by 4 gives the chunk even for negative
                    // coordinates; x -0.5 floors to -1, which shifts to chunk -1.
                    ChunkPos chunk = new ChunkPos((int) Math.floor(s.x()) >> 4, (int) Math.floor(s.z()) >> 4);
                    // Compares dimension and chunk, so scenarios sharing an arrival chunk
                    // pregenerate it once under the first name.
                    boolean known = areas.stream().anyMatch(a -> a[0].equals(s.dimension()) && a[1].equals(chunk));
                    if (!known) {
                        areas.add(new Object[]{s.dimension(), chunk, s.name()});
                    }
                }
                // The areas list is written before planned, so once the client sees planned it
                // also sees the areas.
                pregenAreas = DO_PREGEN ? areas : List.of();
                planned = list;
            } catch (Throwable failure) {
                LOGGER.error("{} setup failed", PROBE, failure);
                setupError = failure.toString();
            } finally {
                serverBusy = false;
            }
        });
    }

    /**
     * Runs after each client tick and moves the state machine one step. It closes any open screen
     * so menus do not cover captures. It counts the tick before the wall-clock check, and skips
     * the tick when the watchdog reports the phase over budget.
     */
    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ScreenCapture.hold(100);
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        ticks++;
        if (overLimit()) {
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        switch (phase) {
            case SETUP -> {
                String error = setupError;
                List<Scenario> list = planned;
                if (error != null) {
                    ProbeWatchdog.abort(PROBE, "setup failed: " + error);
                } else if (!serverBusy && list != null) {
                    SCENARIOS.clear();
                    SCENARIOS.addAll(list);
                    phase = Phase.PREGEN;
                    pregenArea = -1;
                    pregenFuture = null;
                    ticks = 0;
                }
            }
            case PREGEN -> pregen(server);
            case TELEPORT -> teleport(server);
            case ARRIVE -> {
                Scenario s = current();
                // Arrival means the client is in the scenario's dimension and within 2 blocks of
                // the target, a squared distance below 4.
                if (!mc.level.dimension().equals(s.dimension())
                        || mc.player.distanceToSqr(s.x(), s.y(), s.z()) >= 4) {
                    // 30 s without arriving is a failure, not a wait to absorb.
                    if (ticks > 600) {
                        LOGGER.error("{} {} never arrived; skipping", PROBE, s.name());
                        next();
                    }
                    return;
                }
                arrivedAt = System.nanoTime();
                // Counters and settle accounting restart here, so the settle counts from arrival
                // rather than from the teleport.
                markCompiles();
                // The settle is counted from arrival; its tick limit is the safety net.
                phase = Phase.SETTLE;
                stable = 0;
                ticks = 0;
                lastQueue = -1;
                lastBuilt = -1;
                lastChunks = -1;
            }
            case SETTLE -> settle(mc);
            case DIVE -> dive(mc);
            case QUIESCE -> quiesce(mc);
            case MEASURE -> {
                pose(mc);
                // Uses wall-clock time rather than ticks, so a slow frame rate still records a
                // full 10 s window.
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    phase = Phase.SNAPSHOT;
                }
            }
            case SNAPSHOT -> snapshot(mc);
            case SHOOT -> {
                pose(mc);
                // The screenshot is taken 10 ticks after the snapshot, and the phase moves on
                // after tick 14.
                if (ticks == 10) {
                    shoot(mc, current().name());
                }
                if (ticks > 14) {
                    compareStep = 0;
                    compareStart = System.nanoTime();
                    // The current toggles are captured here, before any comparison flips them, so
                    // compare can restore them.
                    compareView = TallView.verticalView;
                    compareDeep = TallView.deepWater;
                    phase = COMPARE && !current().compare().isEmpty() ? Phase.COMPARE : Phase.TELEPORT;
                    ticks = 0;
                    if (phase == Phase.TELEPORT) {
                        next();
                    }
                }
            }
            case COMPARE -> compare(mc);
            case RETURN -> {
                // Finishes once the client is back in the overworld, or after 200 ticks
                // regardless.
                if (mc.level.dimension().equals(Level.OVERWORLD) || ticks > 200) {
                    finish(mc);
                }
            }
            default -> {
            }
        }
    }

    private static Scenario current() {
        return SCENARIOS.get(index);
    }

    /**
     * Generates each arrival area in turn by holding a ticket of radius
     * RD + 2 around it until it has loaded, then releasing it.
     */
    private static void pregen(MinecraftServer server) {
        List<Object[]> areas = pregenAreas;
        CompletableFuture<?> future = pregenFuture;
        if (serverBusy) {
            return;
        }
        if (pregenArea >= 0 && (future == null || !future.isDone())) {
            if (ticks % 200 == 0) {
                LOGGER.info("{} pregen {} still loading after {} s",
                        PROBE, areas.get(pregenArea)[2], ticks / 20);
            }
            ProbeWatchdog.passed(PROBE, "pregeneration of " + areas.get(pregenArea)[2],
                    phaseStart, PREGEN_AREA_LIMIT_MS);
            return;
        }
        int radius = RD + 2;
        pregenFuture = null;
        if (pregenArea >= 0) {
            Object[] done = areas.get(pregenArea);
            LOGGER.info("{} pregen {} ({} chunks) ready in {} s", PROBE, done[2],
                    (2 * radius + 1) * (2 * radius + 1),
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - phaseStart) / 1e9));
            serverBusy = true;
            server.execute(() -> {
                try {
                    ServerLevel level = server.getLevel(dimensionOf(done));
                    level.getChunkSource().removeTicketWithRadius(
                            PortalTicketSink.PORTAL_VIEW.get(), (ChunkPos) done[1], radius);
                } finally {
                    serverBusy = false;
                }
            });
        }
        pregenArea++;
        ticks = 0;
        if (pregenArea >= areas.size()) {
            phase = Phase.TELEPORT;
            index = 0;
            ticks = -200; // wait 200 ticks before the first teleport
            return;
        }
        Object[] area = areas.get(pregenArea);
        phaseStart = System.nanoTime();
        serverBusy = true;
        server.execute(() -> {
            try {
                ServerLevel level = server.getLevel(dimensionOf(area));
                pregenFuture = level.getChunkSource().addTicketAndLoadWithRadius(
                        PortalTicketSink.PORTAL_VIEW.get(), (ChunkPos) area[1], radius);
            } finally {
                serverBusy = false;
            }
        });
    }

    /**
     * The area arrays are untyped, so slot 0 is cast back to the dimension key stored there.
     */
    @SuppressWarnings("unchecked")
    private static ResourceKey<Level> dimensionOf(Object[] area) {
        return (ResourceKey<Level>) area[0];
    }

    /**
     * Waits out the negative tick delay and any running server task. It then queues the teleport
     * in spectator mode with the scenario's exact rotation and resets the time to noon. It enters
     * ARRIVE at once, and ARRIVE checks the client's position each tick.
     */
    private static void teleport(MinecraftServer server) {
        if (ticks < 0 || serverBusy) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Scenario s = current();
        if (index == 0 && HISTO_ALL) {
            histogram(mc, "before_first_teleport");
        }
        serverBusy = true;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SPECTATOR);
                player.teleportTo(server.getLevel(s.dimension()), s.x(), s.y(), s.z(), Set.of(),
                        s.yaw(), s.pitch(), true);
                server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withSuppressedOutput(), "time set noon");
            } finally {
                serverBusy = false;
            }
        });
        LOGGER.info("{} {}: teleporting to {} {} {} {} (yaw {} pitch {})", PROBE, s.name(),
                s.dimension().identifier(), fmt(s.x()), fmt(s.y()), fmt(s.z()),
                fmt(s.yaw()), fmt(s.pitch()));
        scenarioStart = System.nanoTime();
        phase = Phase.ARRIVE;
        ticks = 0;
    }

    /**
     * Sets the previous rotations (yRotO, xRotO) as well as the current ones, so interpolation
     * between ticks shows no turn. It also zeroes the velocity.
     */
    private static void pose(Minecraft mc) {
        Scenario s = current();
        LocalPlayer player = mc.player;
        player.setYRot(s.yaw());
        player.setXRot(s.pitch());
        player.yRotO = s.yaw();
        player.xRotO = s.pitch();
        player.setYHeadRot(s.yaw());
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A tick is still when the client chunk count and the meshed section count match the previous
     * tick and the compile queue was empty on both ticks. settledAt is taken at the first still
     * tick, so the confirming ticks are not counted. Example: still from tick 120 reaches 40 at
     * tick 159, and the settle ends at tick 120's time. With no dispatcher the queue reads -1, so
     * only the timeout can end the settle.
     */
    private static void settle(Minecraft mc) {
        pose(mc);
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        int[] view = viewCounts(mc);
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        boolean still = chunks == lastChunks && view[0] == lastBuilt && queue == 0 && lastQueue == 0;
        if (still) {
            if (stable == 0) {
                settledAt = System.nanoTime();
                meshWallAtStill = meshWallNanos;
                activeAtStill = activeNanos;
            }
            stable++;
        } else {
            stable = 0;
        }
        lastChunks = chunks;
        lastBuilt = view[0];
        lastQueue = queue;
        if (ticks % 100 == 0) {
            LOGGER.info("{} {} settling, tick {}: chunks={} built={} queue={}",
                    PROBE, current().name(), ticks, chunks, view[0], queue);
        }
        boolean timedOut = ticks >= SETTLE_TIMEOUT_TICKS;
        if (stable < STABLE_TICKS && !timedOut) {
            return;
        }
        // On timeout the settle time runs to now, and the row is flagged TIMED OUT.
        settleTimedOut = timedOut && stable < STABLE_TICKS;
        if (settleTimedOut) {
            settledAt = System.nanoTime();
            meshWallAtStill = meshWallNanos;
            activeAtStill = activeNanos;
        }
        settleMeshWall = meshWallAtStill;
        settleActive = activeAtStill;
        settleCompiles = TallView.COMPILES.sum() - compilesAtArrive;
        settleCompileNanos = TallView.COMPILE_NANOS.sum() - compileNanosAtArrive;
        settleWater = TallView.WATER_SKIPPED.sum() - waterAtArrive;
        settleFlow = ChunkFlowMeter.snapshot().minus(flowAtArrive);
        // The first settle of a dive, at the top, leads into the dive. The settle after the dive
        // has diveStats set and goes on to QUIESCE.
        if (current().dive() && diveStats == null) {
            LOGGER.info("{} dive settled at the top in {} ms{}",
                    PROBE, (settledAt - arrivedAt) / 1_000_000,
                    settleTimedOut ? " TIMED OUT" : "");
            phase = Phase.DIVE;
            markCompiles();
            frameCount = 0;
            recording = true;
            ticks = 0;
            return;
        }
        phase = Phase.QUIESCE;
        quiesceTicks = 0;
        quiesceMs = 0;
        stable = 0;
        lastServerChunks = -1;
        phaseStart = System.nanoTime();
    }

    /**
     * The second wait: until the server's loaded chunk count stops changing.
     * Every level is then saved, so the measurement window does not contain
     * that save.
     */
    private static void quiesce(Minecraft mc) {
        pose(mc);
        quiesceTicks++;
        int chunks = serverChunks(mc);
        stable = chunks == lastServerChunks ? stable + 1 : 0;
        lastServerChunks = chunks;
        if (flushing) {
            return;
        }
        if (quiesceMs > 0) {
            flushMs = (System.nanoTime() - phaseStart) / 1_000_000 - quiesceMs;
            startMeasure();
            return;
        }
        if (stable < STABLE_TICKS && quiesceTicks < QUIESCE_TIMEOUT_TICKS) {
            return;
        }
        quiesceMs = Math.max(1, (System.nanoTime() - phaseStart) / 1_000_000);
        if (quiesceTicks >= QUIESCE_TIMEOUT_TICKS) {
            LOGGER.warn("{} {}: server chunks still changing after {} s ({})",
                    PROBE, current().name(), quiesceMs / 1000, chunks);
        }
        flushing = true;
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            try {
                for (ServerLevel level : server.getAllLevels()) {
                    level.getChunkSource().save(true);
                }
            } finally {
                flushing = false;
            }
        });
    }

    /**
     * Sums loaded chunks over every server level; returns 0 when there is no integrated server.
     */
    private static int serverChunks(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        int total = 0;
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                total += level.getChunkSource().getLoadedChunksCount();
            }
        }
        return total;
    }

    /**
     * Resetting frameCount and setting recording together starts a fresh frame window, which frame
     * fills until MEASURE ends.
     */
    private static void startMeasure() {
        phase = Phase.MEASURE;
        frameCount = 0;
        recording = true;
        phaseStart = System.nanoTime();
        ticks = 0;
    }

    /** Sinks DIVE_DROP blocks straight down at DIVE_STEP blocks a tick, recording frame times. */
    private static void dive(Minecraft mc) {
        LocalPlayer player = mc.player;
        double bottom = current().y() - DIVE_DROP;
        double y = Math.max(bottom, player.getY() - DIVE_STEP);
        player.setPos(player.getX(), y, player.getZ());
        pose(mc);
        if (y <= bottom) {
            recording = false;
            double[] stats = frameStats();
            diveStats = stats;
            // stats: fps mean, fps at p95, fps at p99, p50/p95/p99 ms, count, over-50ms count
            LOGGER.info("{} dive down {} blocks in {} ticks: fps mean {} p95 {} ms p99 {} ms, "
                    + "frames over 50 ms {}; {} compiles ({} ms), {} whole-water skipped during the dive",
                    PROBE, DIVE_DROP, ticks, fmt(stats[0]), fmt(stats[4]), fmt(stats[5]), (int) stats[7],
                    TallView.COMPILES.sum() - compilesAtArrive,
                    (TallView.COMPILE_NANOS.sum() - compileNanosAtArrive) / 1_000_000,
                    TallView.WATER_SKIPPED.sum() - waterAtArrive);
            arrivedAt = System.nanoTime();
            markCompiles();
            phase = Phase.SETTLE;
            stable = 0;
            ticks = 0;
            lastQueue = -1;
            lastBuilt = -1;
            lastChunks = -1;
        }
    }

    /**
     * Also resets the mesh and active accounting, so every settle starts from zero.
     */
    private static void markCompiles() {
        compilesAtArrive = TallView.COMPILES.sum();
        compileNanosAtArrive = TallView.COMPILE_NANOS.sum();
        waterAtArrive = TallView.WATER_SKIPPED.sum();
        flowAtArrive = ChunkFlowMeter.snapshot();
        activeAtStill = 0;
        meshWallAtStill = 0;
        activeNanos = 0;
        meshWallNanos = 0;
        compilesAtFrame = compilesAtArrive;
        flowAtFrame = flowAtArrive;
        meshBusyAtFrame = meshBusy(Minecraft.getInstance());
    }

    /**
     * freeBuffersMax is never reset, so it holds the highest free count seen in the whole session.
     */
    private static boolean meshBusy(Minecraft mc) {
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        if (dispatcher == null) {
            return false;
        }
        int free = dispatcher.getFreeBufferCount();
        freeBuffersMax = Math.max(freeBuffersMax, free);
        // A free buffer count below the session's own peak means a task still
        // holds a buffer, even with an empty queue.
        return dispatcher.getCompileQueueSize() > 0 || free < freeBuffersMax;
    }

    /** Adds a settle frame to the meshing and active wall times when work was in progress. */
    private static void settleFrame(long interval) {
        boolean busyNow = meshBusy(Minecraft.getInstance());
        long compiles = TallView.COMPILES.sum();
        // A task taken and finished inside one frame never shows as busy, so
        // the compile counter catches it instead. Flow counts a sent chunk,
        // an install, a light apply or an acknowledged batch since the last
        // frame.
        boolean meshing = meshBusyAtFrame || compiles != compilesAtFrame;
        boolean flowing = false;
        if (FLOW) {
            ChunkFlowMeter.Snapshot flow = ChunkFlowMeter.snapshot();
            flowing = flow.chunksSent() != flowAtFrame.chunksSent()
                    || flow.installs() != flowAtFrame.installs()
                    || flow.lightApplies() != flowAtFrame.lightApplies()
                    || flow.batchesAcked() != flowAtFrame.batchesAcked();
            flowAtFrame = flow;
        }
        if (meshing) {
            meshWallNanos += interval;
        }
        if (meshing || flowing) {
            activeNanos += interval;
        }
        meshBusyAtFrame = busyNow;
        compilesAtFrame = compiles;
    }

    /** Per-frame hook: records frame intervals while recording and accounts settle frames. */
    private static void frame() {
        long now = System.nanoTime();
        if (recording && lastFrame != 0 && frameCount < FRAMES.length) {
            FRAMES[frameCount++] = now - lastFrame;
        }
        if (phase == Phase.SETTLE && lastFrame != 0) {
            settleFrame(now - lastFrame);
        }
        lastFrame = now;
        // Pin the pose every frame as well, so drift never moves the camera.
        if (phase == Phase.MEASURE || phase == Phase.DIVE || phase == Phase.SETTLE
                || phase == Phase.QUIESCE || phase == Phase.SHOOT) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && !SCENARIOS.isEmpty()) {
                pose(mc);
            }
        }
    }

    /** {fps mean, fps p95, fps p99, p50 ms, p95 ms, p99 ms, frames, frames over 50 ms}. */
    private static double[] frameStats() {
        long[] sorted = Arrays.copyOf(FRAMES, frameCount);
        Arrays.sort(sorted);
        if (sorted.length == 0) {
            return new double[8];
        }
        long total = 0;
        long over = 0;
        for (long f : sorted) {
            total += f;
            if (f > 50_000_000) {
                over++;
            }
        }
        double p50 = pct(sorted, 0.50);
        double p95 = pct(sorted, 0.95);
        double p99 = pct(sorted, 0.99);
        return new double[]{sorted.length / (total / 1e9), 1000 / p95, 1000 / p99,
                p50, p95, p99, sorted.length, over};
    }

    private static double pct(long[] sorted, double q) {
        // Lower nearest rank: index floor(q × (n − 1)), in milliseconds. Example: n 1000 and q
        // 0.95 give index floor(949.05) = 949.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(q * (sorted.length - 1)))] / 1e6;
    }

    /** {meshed, empty, uncompiled, view}. */
    private static int[] viewCounts(Minecraft mc) {
        int[] counts = new int[4];
        ViewArea area = mc.levelRenderer.viewArea();
        if (area == null) {
            return counts;
        }
        counts[3] = area.size();
        for (SectionRenderDispatcher.RenderSection section : ((WrapViewAreaAccess) area).melnevex$sections()) {
            SectionMesh mesh = section.getSectionMesh();
            if (mesh == CompiledSectionMesh.UNCOMPILED) {
                counts[2]++;
            } else if (mesh.hasRenderableLayers()) {
                counts[0]++;
            } else {
                counts[1]++;
            }
        }
        return counts;
    }

    /**
     * Collects every figure, then requests two garbage collections before reading the heap so the
     * figure leans toward live data. It builds the CSV row in CSV_HEADER order: the 13 flow
     * columns and settle_active_ms stay blank without FLOW. Non-dive rows get zero dive stats.
     */
    private static void snapshot(Minecraft mc) {
        double[] f = frameStats();
        int[] view = viewCounts(mc);
        ObjectArrayList<SectionRenderDispatcher.RenderSection> visible = mc.levelRenderer.visibleSections();
        int drawnMeshed = 0;
        for (SectionRenderDispatcher.RenderSection section : visible) {
            if (section.getSectionMesh().hasRenderableLayers()) {
                drawnMeshed++;
            }
        }
        long[] census = census(mc);
        String throttle = mc.getFramerateLimitTracker().getThrottleReason().name();
        int serverChunks = serverChunks(mc);
        System.gc();
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        long heap = runtime.totalMemory() - runtime.freeMemory();
        Scenario s = current();
        long settleMs = (settledAt - arrivedAt) / 1_000_000;
        double[] d = s.dive() && diveStats != null ? diveStats : new double[8];
        LocalPlayer p = mc.player;
        LOGGER.info(String.format(Locale.ROOT,
                "%s %s rd=%d config=%s height=%d: settle %d ms%s (compiles %d, %.0f ms compiling, "
                        + "%d whole-water skipped); fps mean %.1f p5 %.1f p1 %.1f; frame p50 %.2f "
                        + "p95 %.2f p99 %.2f ms over %d frames; heap %d MB; view %d sections: "
                        + "%d meshed, %d empty, %d uncompiled; drawn %d (%d with geometry); "
                        + "chunks %d; client sections %d: %d air, %d single-value, %d mixed, "
                        + "%.1f MB of block states; server chunks %d (quiet after %d ms, "
                        + "save flush %d ms); throttle %s",
                PROBE, s.name(), RD, config(), s.worldHeight(), settleMs, settleTimedOut ? " TIMED OUT" : "",
                settleCompiles, settleCompileNanos / 1e6, settleWater,
                f[0], f[1], f[2], f[3], f[4], f[5], (int) f[6], heap >> 20,
                view[3], view[0], view[1], view[2],
                visible.size(), drawnMeshed, mc.level.getChunkSource().getLoadedChunksCount(),
                census[0], census[1], census[2], census[3], census[4] / (1024.0 * 1024),
                serverChunks, quiesceMs, flushMs, throttle));
        ChunkFlowMeter.Snapshot flow = settleFlow;
        if (FLOW) {
            LOGGER.info(String.format(Locale.ROOT,
                    "%s %s settle flow: server sent %d chunks in %d batches, %.1f ms sending; "
                            + "client installed %d chunks in %.1f ms (%.1f ms building them), "
                            + "light %.1f ms applied of %.1f ms polled, %.1f ms client light engine; "
                            + "%d batches acknowledged, vanilla's estimate %.0f us per chunk "
                            + "(asks %.1f chunks a tick); meshing %.0f ms on the workers",
                    PROBE, s.name(), flow.chunksSent(), flow.sendBatches(), flow.sendNanos() / 1e6,
                    flow.installs(), flow.installNanos() / 1e6, flow.replaceNanos() / 1e6,
                    flow.lightApplyNanos() / 1e6, flow.pollNanos() / 1e6, flow.clientLightNanos() / 1e6,
                    flow.batchesAcked(), flow.nanosPerChunkEstimate() / 1e3, flow.desiredChunksPerTick(),
                    settleCompileNanos / 1e6));
        }
        LOGGER.info("{} {} settle cause: {}", PROBE, s.name(), settleCause(settleMs, flow));
        List<String> flowCells = FLOW ? List.of(
                Long.toString(flow.chunksSent()), Long.toString(flow.sendBatches()),
                fmt(flow.sendNanos() / 1e6), Long.toString(flow.installs()),
                fmt(flow.installNanos() / 1e6), fmt(flow.replaceNanos() / 1e6),
                fmt(flow.lightApplyNanos() / 1e6), fmt(flow.lightEnableNanos() / 1e6),
                fmt(flow.pollNanos() / 1e6), fmt(flow.clientLightNanos() / 1e6),
                Long.toString(flow.batchesAcked()), fmt(flow.nanosPerChunkEstimate() / 1e3),
                fmt(flow.desiredChunksPerTick()))
                : Collections.nCopies(13, "");
        List<String> cells = new ArrayList<>(List.of(
                runId(), Integer.toString(RD), config(), s.name(),
                Integer.toString(s.worldHeight()), Long.toString(settleMs), Boolean.toString(settleTimedOut),
                Long.toString(settleCompiles), fmt(settleCompileNanos / 1e6), Long.toString(settleWater),
                fmt(f[0]), fmt(f[1]), fmt(f[2]), fmt(f[3]), fmt(f[4]), fmt(f[5]), Integer.toString((int) f[6]),
                Long.toString(heap >> 20), Long.toString(runtime.maxMemory() >> 20),
                Integer.toString(view[3]), Integer.toString(view[0]), Integer.toString(view[1]),
                Integer.toString(view[2]), Integer.toString(visible.size()), Integer.toString(drawnMeshed),
                Integer.toString(mc.level.getChunkSource().getLoadedChunksCount()),
                Long.toString(census[0]), Long.toString(census[1]), Long.toString(census[2]),
                Long.toString(census[3]), fmt(census[4] / (1024.0 * 1024)),
                fmt(d[0]), fmt(d[4]), fmt(d[5]), Integer.toString((int) d[7]),
                fmt(p.getX()), fmt(p.getY()), fmt(p.getZ()), Integer.toString(serverChunks),
                Long.toString(quiesceMs), throttle, Long.toString(flushMs)));
        cells.addAll(flowCells);
        cells.add(fmt(settleMeshWall / 1e6));
        cells.add(FLOW ? fmt(settleActive / 1e6) : "");
        ROWS.add(String.join(",", cells));
        // The lowland and base_gen2 scenarios always get a histogram; with HISTO_ALL every
        // scenario does.
        if (HISTO_ALL || s.name().equals("lowland") || s.name().equals("base_gen2")) {
            histogram(mc, s.name());
        }
        phase = Phase.SHOOT;
        ticks = 0;
    }

    /**
     * Splits the settle time into its measured parts (send, install and mesh
     * with flow accounting, mesh alone without) and names the largest.
     */
    private static String settleCause(long settleMs, ChunkFlowMeter.Snapshot flow) {
        if (settleMs <= 0) {
            return "no settle time";
        }
        String[] names = FLOW ? new String[]{"send", "install", "mesh"} : new String[]{"mesh"};
        double[] ms = FLOW ? new double[]{flow.sendNanos() / 1e6, flow.clientNanos() / 1e6,
                settleMeshWall / 1e6} : new double[]{settleMeshWall / 1e6};
        int top = 0;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] > ms[top]) {
                top = i;
            }
            out.append(String.format(Locale.ROOT, "%s %.0f%% (%.0f ms), ",
                    names[i], 100 * ms[i] / settleMs, ms[i]));
        }
        if (FLOW) {
            out.append(String.format(Locale.ROOT, "active %.0f%% of %d ms; ",
                    100L * settleActive / 1e6 / settleMs, settleMs));
        } else {
            out.append(String.format(Locale.ROOT,
                    "of %d ms (send and install need melnevex.tall.probe=true); ",
                    settleMs));
        }
        double share = ms[top] / settleMs;
        out.append(share >= 0.5 ? "dominant: " + names[top] + " (at least 50%)"
                : "no part reaches 50%; largest: " + names[top]);
        return out.toString();
    }

    /** {sections, all-air, single-value, multi-value, serialized bytes of the non-air sections}. */
    private static long[] census(Minecraft mc) {
        long[] out = new long[5];
        ClientChunkCache source = mc.level.getChunkSource();
        ChunkPos centre = mc.player.chunkPosition();
        int r = RD + 3;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                LevelChunk chunk = source.getChunk(centre.x() + dx, centre.z() + dz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (LevelChunkSection section : chunk.getSections()) {
                    out[0]++;
                    if (section.hasOnlyAir()) {
                        out[1]++;
                    } else {
                        int bytes = section.getStates().getSerializedSize();
                        out[4] += bytes;
                        if (bytes <= 16) {
                            out[2]++;
                        } else {
                            out[3]++;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Asks the JVM's DiagnosticCommand MBean for a class histogram and keeps its first 45 lines,
     * or 400 with HISTO_ALL. Any failure is logged as a warning and the probe continues.
     */
    private static void histogram(Minecraft mc, String scenario) {
        try {
            ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
            String text = (String) ManagementFactory.getPlatformMBeanServer().invoke(
                    name, "gcClassHistogram", new Object[]{new String[0]},
                    new String[]{String[].class.getName()});
            String top = String.join("\n", text.lines().limit(HISTO_ALL ? 400 : 45).toList());
            Path file = captures(mc).resolve(
                    "tallprobe-histo-" + RD + "-" + config() + "-" + scenario + suffix() + ".txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, top + "\n");
            LOGGER.info("{} heap histogram for {} written to {}", PROBE, scenario, file.getFileName());
        } catch (Exception e) {
            LOGGER.warn("{} could not take a heap histogram: {}", PROBE, e.toString());
        }
    }

    /** Flips one toggle, shoots the result once it has settled, then restores the toggles. */
    private static void compare(Minecraft mc) {
        pose(mc);
        Scenario s = current();
        List<Runnable> steps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        boolean view = compareView;
        boolean deep = compareDeep;
        if (s.compare().equals("view")) {
            steps.add(() -> TallView.verticalView = !view);
            names.add(s.name() + "_vertical_" + (view ? "off" : "on"));
        } else {
            steps.add(() -> TallView.deepWater = !deep);
            names.add(s.name() + "_deep_" + (deep ? "off" : "on"));
        }
        steps.add(() -> {
            TallView.verticalView = view;
            TallView.deepWater = deep;
        });
        names.add("");
        int step = compareStep / 2;
        if (step >= steps.size()) {
            phase = Phase.TELEPORT;
            ticks = 0;
            next();
            return;
        }
        if (compareStep % 2 == 0) {
            steps.get(step).run();
            // The deep water toggle rebuilds every section; the view toggle
            // only recomputes the occlusion graph.
            if (s.compare().equals("deep")) {
                mc.levelExtractor.allChanged();
            } else {
                mc.levelRenderer.sectionOcclusionGraph().invalidate();
            }
            compareStep++;
            ticks = 0;
            stable = 0;
            lastQueue = -1;
            lastBuilt = -1;
            lastChunks = -1;
            return;
        }
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        int built = viewCounts(mc)[0];
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        // Unlike settle, stability here needs an empty queue on the current tick only.
        stable = chunks == lastChunks && built == lastBuilt && queue == 0 ? stable + 1 : 0;
        lastChunks = chunks;
        lastBuilt = built;
        lastQueue = queue;
        if (stable < STABLE_TICKS && ticks <= SETTLE_TIMEOUT_TICKS) {
            return;
        }
        if (!names.get(step).isEmpty()) {
            shoot(mc, names.get(step));
            LOGGER.info("{} compare shot {}: built {} drawn {}", PROBE, names.get(step), built,
                    mc.levelRenderer.visibleSections().size());
        }
        compareStep++;
        ticks = 0;
    }

    /**
     * The wall-clock bound of the current phase, on top of the tick counts.
     * Returns ProbeWatchdog's verdict.
     */
    private static boolean overLimit() {
        return switch (phase) {
            case SETUP -> ProbeWatchdog.passed(PROBE, "setup (planets and places)",
                    setupStart, SETUP_LIMIT_MS);
            case ARRIVE, SETTLE, DIVE, QUIESCE, MEASURE, SNAPSHOT, SHOOT ->
                    ProbeWatchdog.passed(PROBE, "scenario " + current().name() + " in phase " + phase,
                            scenarioStart, SCENARIO_LIMIT_MS + (current().dive() ? DIVE_EXTRA_MS : 0));
            case COMPARE -> ProbeWatchdog.passed(PROBE, "comparison shots for " + current().name(),
                    compareStart, COMPARE_LIMIT_MS);
            default -> false;
        };
    }

    /**
     * Clears diveStats so the next dive scenario settles at its top first. After the last scenario
     * it queues a teleport to the overworld respawn point, 8 blocks below the maximum height, and
     * waits in RETURN.
     */
    private static void next() {
        index++;
        diveStats = null;
        ticks = 0;
        if (index < SCENARIOS.size()) {
            phase = Phase.TELEPORT;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getRespawnData().pos();
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            player.teleportTo(overworld, spawn.getX() + 0.5, overworld.getMaxY() - 8,
                    spawn.getZ() + 0.5, Set.of(), 0, 0, true);
        });
        phase = Phase.RETURN;
        ticks = 0;
    }

    private static void finish(Minecraft mc) {
        writeCsv(mc);
        phase = Phase.DONE;
        LOGGER.info("{} done: {} scenarios", PROBE, SCENARIOS.size());
        ScreenCapture.hold(1);
    }

    /**
     * One file per render distance that grows across runs, with each row labelled by the run id. A
     * file whose first line is not the current header is renamed with a millisecond timestamp
     * before a fresh file starts.
     */
    private static void writeCsv(Minecraft mc) {
        Path file = captures(mc).resolve("tallprobe-" + RD + ".csv");
        try {
            Files.createDirectories(file.getParent());
            // A stale header would shift every column on append, so such a
            // file is moved aside.
            if (Files.exists(file)) {
                String first = Files.readAllLines(file).stream().findFirst().orElse("");
                if (!first.equals(CSV_HEADER)) {
                    Path aside = file.resolveSibling("tallprobe-" + RD + "-before-"
                            + System.currentTimeMillis() + ".csv");
                    Files.move(file, aside);
                    LOGGER.info("{} {} has older columns; moved it to {}", PROBE, file, aside);
                }
            }
            if (!Files.exists(file)) {
                Files.writeString(file, CSV_HEADER + "\n");
            }
            Files.writeString(file, String.join("\n", ROWS) + "\n",
                    StandardOpenOption.APPEND);
            LOGGER.info("{} wrote {} rows to {}", PROBE, ROWS.size(), file);
        } catch (IOException e) {
            LOGGER.error("{} could not write {}", PROBE, file, e);
        }
    }

    private static Path captures(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve("captures");
    }

    /**
     * Returns "on" or "off" when all five toggles agree, else one bit per toggle, such as
     * vv1fog0se1ws1dw0.
     */
    private static String config() {
        boolean[] on = {TallView.verticalView, TallView.FOG, TallView.skipEmpty, TallView.waterSkip, TallView.deepWater};
        boolean all = true;
        boolean none = true;
        for (boolean b : on) {
            all &= b;
            none &= !b;
        }
        if (all || none) {
            return all ? "on" : "off";
        }
        return "vv" + bit(on[0]) + "fog" + bit(on[1]) + "se" + bit(on[2]) + "ws" + bit(on[3]) + "dw" + bit(on[4]);
    }

    private static int bit(boolean on) {
        return on ? 1 : 0;
    }

    private static String runId() {
        return TAG.isEmpty() ? "run" : TAG;
    }

    private static String suffix() {
        return TAG.isEmpty() ? "" : "-" + TAG;
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps a dot as the decimal mark, so the value never adds a comma to a CSV
        // row.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The capture callback may run later. The try-with-resources closes the image whether or not
     * the write succeeds.
     */
    private static void shoot(Minecraft mc, String name) {
        Path file = captures(mc).resolve("tall-" + RD + "-" + config() + "-" + name + suffix() + ".png");
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            try (NativeImage img = image) {
                Files.createDirectories(file.getParent());
                img.writeToFile(file);
            } catch (Exception e) {
                LOGGER.error("{} could not save {}", PROBE, file, e);
            }
        });
    }
}
