/*
 * Runs a client-driven memory scenario that parks the player in a cleared box above overworld
 * spawn, opens doorways to a tall planet dimension, and records memory figures at each stage. A
 * phase machine advances once per client tick. start queues the server setup, tick waits while
 * server work is pending, settle waits for steady destination chunk and renderer counts, and
 * measure writes rows and then picks the next step from the measuring label. All server work goes
 * through onServer, which raises serverBusy and reports failures through serverError; tick polls
 * both before acting. finish restores the cleared blocks and appends the collected rows to a CSV.
 */
package com.melnevex.portals.client.probe;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.dev.probe.scenario.RenderMemory;
import com.melnevex.core.client.dev.probe.scenario.ScenarioKit;
import com.melnevex.core.client.dev.probe.scenario.ViewSettle;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalWorldRuntime;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Memory census of portal destinations: measures a baseline, then one open doorway, optionally a
 * second one, then the state after the doorways close (optionally waiting for the destination to be
 * released). Each step records per-renderer grid and buffer figures, heap and GPU memory use, and
 * appends the rows to a CSV.
 * <p>
 * A 10x4x3 box above spawn is cleared for the doorways and restored when the run finishes.
 */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class PortalCensusProbe {

    /**
     * Scenario key: clientSetup checks it to decide whether to register anything, and it names the
     * capture that triggers start.
     */
    public static final String NAME = "portal_census";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PROBE = "PORTALCENSUS";
    /**
     * Used only when the catalog holds no tall planet with the TALL_NAME prefix, so a freshly
     * created destination is repeatable across runs.
     */
    private static final long TALL_SEED = 134216084578029L;
    /**
     * tallPlanet matches this name followed by "_" against definition paths.
     */
    private static final String TALL_NAME = "tallprobe";

    /** On unless the property is "false": open a second doorway after the first. */
    private static final boolean SECOND = !"false".equalsIgnoreCase(
            System.getProperty("melnevex.probe.census.second", "true"));
    /** Release check after the doorways close, bounded by {@link #RELEASE_TIMEOUT_TICKS}. */
    private static final boolean RELEASE = !"false".equalsIgnoreCase(
            System.getProperty("melnevex.probe.census.release", "true"));

    /**
     * Tick counts; the logs divide ticks by 20 to get seconds, so 60 ticks is 3 s of stillness,
     * 2400 is 120 s, 1800 is 90 s and 600 is 30 s.
     */
    private static final int STABLE_TICKS = 60;
    private static final int SETTLE_TIMEOUT_TICKS = 2400;
    private static final int RELEASE_TIMEOUT_TICKS = 1800;
    private static final int ARRIVE_TICKS = 600;
    /**
     * Watchdog limits per phase: SETUP and ARRIVE get 240 s, every other phase 180 s, both
     * measured from phaseStart.
     */
    private static final long SETUP_LIMIT_MS = 240_000L;
    private static final long STEP_LIMIT_MS = 180_000L;
    private static final double MB = 1024.0 * 1024.0;
    /**
     * Only printed as the gate in the measure log line; nothing here compares against it.
     */
    static final double LIMIT_MB = 256.0;

    /**
     * Flow: SETUP, ARRIVE, SETTLE, MEASURE, then OPEN, SETTLE and MEASURE per doorway, then CLOSE,
     * RELEASE, MEASURE and FINISH. IDLE and DONE make tick and the per-frame pose do nothing.
     */
    private enum Phase { IDLE, SETUP, ARRIVE, SETTLE, MEASURE, OPEN, CLOSE, RELEASE, FINISH, DONE }

    /**
     * Volatile because the watchdog abort callback writes it as well as tick.
     */
    private static volatile Phase phase = Phase.IDLE;
    /**
     * True from the moment onServer queues work until that work ends; tick does nothing while it
     * is set.
     */
    private static volatile boolean serverBusy;
    /**
     * Set by a failed server task or a missing server; the next tick aborts the run with it.
     */
    private static volatile @Nullable String serverError;

    /**
     * Written on the server thread in start and read on the client in destinations and open.
     */
    private static volatile @Nullable Identifier planet;
    /**
     * Player target; ARRIVE accepts a squared distance under 4, that is within 2 blocks.
     */
    private static volatile double cx;
    private static volatile double cy;
    private static volatile double cz;
    /**
     * Box origin: spawn x and z, and y 24 above the ground, capped at 8 below the world top.
     */
    private static volatile int sx;
    private static volatile int sy;
    private static volatile int sz;
    /**
     * Filled on the server thread by open and drained on the client by close. close only runs
     * after tick has seen serverBusy drop, which follows the add.
     */
    private static final List<Identifier> DOORWAYS = new ArrayList<>();
    /**
     * Original block states keyed by position, recorded before each block is set to air so finish
     * can put them back.
     */
    private static final Map<BlockPos, BlockState> CLEARED = new HashMap<>();

    /**
     * Rows gathered across all steps; they are written once, on finish or on abort.
     */
    private static final List<String> ROWS = new ArrayList<>();
    private static final ViewSettle SETTLE = new ViewSettle();
    /**
     * Captured by the baseline measurement; -1 marks a heap or VRAM figure that has not been taken
     * yet.
     */
    private static Map<String, long[]> baselineHisto = Map.of();
    private static long baselineHeap = -1;
    private static long baselineVram = -1;
    /**
     * phaseStart is the watchdog clock and is reset by next. settleStart feeds settle_ms and is
     * reset by beginSettle and by the CLOSE step.
     */
    private static long phaseStart;
    private static long settleStart;
    /**
     * Counts ticks since the last next, including ticks spent waiting on the server, so every
     * timeout covers that wait.
     */
    private static int ticks;
    /**
     * Starting at -1 guarantees the first settle tick never counts as still, because real counts
     * are zero or more.
     */
    private static int lastDestinationChunks = -1;
    private static int lastRenderers = -1;
    private static int stable;
    private static int openStep;
    /**
     * Step label. It fills the CSV phase column, and the MEASURE case switches on it to choose the
     * next action.
     */
    private static String measuring = "baseline";
    /**
     * The commas are replaced by start so the value fits in one CSV cell.
     */
    private static String backend = "";
    /**
     * Set by settle or the release wait and copied into the total row; measure clears it so it
     * flags only one step.
     */
    private static boolean settleTimedOut;

    /**
     * measure and censusRow fill their row maps under these column names; run, rd, backend, phase
     * and renderer come from cells.
     */
    static final String CSV_HEADER = "run,rd,backend,phase,destination,renderer,view_distance,"
            + "view_sections,section_height,meshed,empty,uncompiled,"
            + "staging_kind,staging_native_mb,staging_gpu_mb,uber_heaps,uber_mb,uber_allocations,gpu_mb,"
            + "client_chunks,server_chunks,live_destinations,renderers,heap_mb,heap_delta_mb,"
            + "drawing_heap_delta_mb,vram_used_mb,vram_delta_mb,per_destination_mb,"
            + "settle_ms,settle_timeout,note";

    private PortalCensusProbe() {
    }

    /**
     * Registers nothing unless this scenario is wanted, and defers registration through
     * enqueueWork.
     */
    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        if (!ScenarioKit.wanted(NAME)) {
            return;
        }
        event.enqueueWork(PortalCensusProbe::register);
    }

    /**
     * Wires four hooks: the tick driver, a per-frame pose, an abort handler that saves the rows
     * gathered so far, and the capture that starts the run.
     */
    private static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
        // Re-applies ScenarioKit.pose with 0f, 0f every frame while a run is active; it is skipped
        // when the run is idle or done.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> {
            if (phase != Phase.IDLE && phase != Phase.DONE) {
                ScenarioKit.pose(Minecraft.getInstance(), 0f, 0f);
            }
        });
        // Setting DONE first stops later ticks; the rows are then written without going through
        // finish.
        ProbeWatchdog.onAbort(reason -> {
            if (phase != Phase.IDLE && phase != Phase.DONE) {
                phase = Phase.DONE;
                writeCsv();
            }
        });
        ScreenCapture.registerWhole(NAME, player -> {
            start();
            return null;
        });
    }

    /**
     * Ends the run at once, with no rows, unless there is an integrated server, a player, the
     * portal client and a WorldMaker. Otherwise it applies the options, enters SETUP and queues
     * the server-side preparation.
     */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null
                || PortalClient.instanceOrNull() == null || WorldMaker.get().isEmpty()) {
            LOGGER.error("{} needs a singleplayer world with Hard Hoof Portals' client; nothing measured", PROBE);
            phase = Phase.DONE;
            return;
        }
        ScenarioKit.prepareOptions(mc, ScenarioKit.RD);
        // The backend name goes into a CSV cell, so its commas become semicolons.
        backend = RenderSystem.getDevice().getDeviceInfo().backendName().replace(',', ';');
        LOGGER.info("{} start: rd {}, second doorway {}, release check {}, backend {}",
                PROBE, ScenarioKit.RD, SECOND, RELEASE, backend);
        phase = Phase.SETUP;
        phaseStart = System.nanoTime();

        // The UUID is taken on the client because the lambda runs on the server thread and must
        // look up the ServerPlayer there.
        UUID id = mc.player.getUUID();
        onServer(server, () -> {
            // Stops time, weather and mob spawning so the view stays the same between
            // measurements.
            ScenarioKit.commands(server, "gamerule advance_time false", "gamerule advance_weather false",
                    "gamerule spawn_mobs false", "weather clear", "time set noon");
            planet = tallPlanet(server).dimension().identifier();
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getRespawnData().pos();
            int ground = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
            sx = spawn.getX();
            // Example: ground at 64 gives sy 88. The cap applies only when ground plus 24 would
            // pass 8 below the maximum y.
            sy = Math.min(overworld.getMaxY() - 8, ground + 24);
            sz = spawn.getZ();

            // The box spans x from sx-2 to sx+7, y from sy to sy+3 and z from sz-1 to sz+1:
            // 10×4×3, so 120 blocks are recorded and cleared.
            CLEARED.clear();
            for (int x = sx - 2; x <= sx + 7; x++) {
                for (int y = sy; y <= sy + 3; y++) {
                    for (int z = sz - 1; z <= sz + 1; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        CLEARED.put(pos, overworld.getBlockState(pos));
                        overworld.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            // x sx+2.5 lies between the doorway origins sx and sx+4. z sz-4.5 sits outside the
            // cleared z range, so the player stands clear of both doorways.
            cx = sx + 2.5;
            cy = sy;
            cz = sz - 5 + 0.5;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Spectator mode keeps the player from falling or colliding while parked in mid-air.
            player.setGameMode(GameType.SPECTATOR);
            player.teleportTo(overworld, cx, cy, cz, Set.of(), 0f, 0f, true);
        });
    }

    /**
     * Guards run in order: inactive phase, missing player or level, the watchdog limit, a server
     * error, then pending server work. Only after all of them does the phase switch run.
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
        // Setup and arrival include dimension creation and teleporting, so they get the longer
        // limit.
        long limit = phase == Phase.SETUP || phase == Phase.ARRIVE ? SETUP_LIMIT_MS : STEP_LIMIT_MS;
        if (ProbeWatchdog.passed(PROBE, "phase " + phase + " (" + measuring + ")", phaseStart, limit)) {
            return;
        }
        // The volatile is read once so the null check and the message use the same value.
        String error = serverError;
        if (error != null) {
            ProbeWatchdog.abort(PROBE, "server step failed: " + error);
            return;
        }
        if (serverBusy) {
            return;
        }
        // Can be null; open and close then record "no integrated server" through onServer, and the
        // next tick aborts.
        MinecraftServer server = mc.getSingleplayerServer();

        switch (phase) {
            // SETUP reaches this line only after the setup task finished, since serverBusy gates
            // it; ARRIVE then waits for the client to see the teleport.
            case SETUP -> next(Phase.ARRIVE);
            case ARRIVE -> {
                // Arrival needs the overworld and a position within 2 blocks of the target. After
                // 600 ticks without it the run aborts.
                if (mc.level.dimension().equals(Level.OVERWORLD) && mc.player.distanceToSqr(cx, cy, cz) < 4.0) {
                    beginSettle();
                } else if (ticks > ARRIVE_TICKS) {
                    ProbeWatchdog.abort(PROBE, "the player never arrived above spawn");
                }
            }
            case SETTLE -> settle(mc);
            // After measuring, the label picks the next step: baseline opens the first doorway;
            // one_doorway opens the second or closes; two_doorways closes; "closed" falls to
            // default and finishes.
            case MEASURE -> {
                measure(mc);
                switch (measuring) {
                    // The offsets place doorway origins at sx and sx+4, both inside the cleared
                    // box.
                    case "baseline" -> open(server, 0, "one_doorway");
                    case "one_doorway" -> {
                        if (SECOND) {
                            open(server, 4, "two_doorways");
                        } else {
                            close(server);
                        }
                    }
                    case "two_doorways" -> close(server);
                    default -> next(Phase.FINISH);
                }
            }
            // OPEN is only seen once the doorway task has ended, so settling starts after the
            // doorway exists.
            case OPEN -> beginSettle();
            // No settle phase follows a close. The step is relabelled "closed" and settleStart
            // restarts, so settle_ms covers the release wait. With RELEASE off, no "closed" row is
            // written.
            case CLOSE -> {
                if (RELEASE) {
                    measuring = "closed";
                    settleStart = System.nanoTime();
                    next(Phase.RELEASE);
                } else {
                    next(Phase.FINISH);
                }
            }
            // Waits until the client holds no destination context apart from its own level, or for
            // 1800 ticks; a timeout is flagged in the row.
            case RELEASE -> {
                boolean gone = destinations(mc).isEmpty();
                if (gone || ticks >= RELEASE_TIMEOUT_TICKS) {
                    if (!gone) {
                        LOGGER.warn("{} the destination was still held {} s after the doorways closed",
                                PROBE, ticks / 20);
                    }
                    settleTimedOut = !gone;
                    next(Phase.MEASURE);
                }
            }
            case FINISH -> finish(server);
            default -> {
            }
        }
    }

    /**
     * Every transition except IDLE and DONE goes through here, so the tick counter and watchdog
     * clock restart per phase.
     */
    private static void next(Phase to) {
        phase = to;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    /**
     * Clears the settle detector and resets the previous counts to -1 so a fresh comparison
     * starts.
     */
    private static void beginSettle() {
        SETTLE.reset();
        stable = 0;
        lastRenderers = -1;
        lastDestinationChunks = -1;
        settleStart = System.nanoTime();
        next(Phase.SETTLE);
    }

    /**
     * Settled when SETTLE reports true and 60 ticks in a row kept the same destination chunk and
     * renderer counts with an empty compile queue. Example: counts steady from tick 10 make stable
     * reach 60 at tick 69. After 2400 ticks it measures anyway and flags the timeout.
     */
    private static void settle(Minecraft mc) {
        boolean mine = SETTLE.tick(mc, STABLE_TICKS);
        PortalWorldRuntime runtime = PortalClient.runtime();
        int chunks = 0;
        int renderers = 0;
        for (PortalWorldRuntime.Context context : destinations(mc)) {
            chunks += context.level.getChunkSource().getLoadedChunksCount();
            renderers += renderersOf(context).size();
        }
        // The baseline may legitimately have no destination. Later steps need at least one
        // renderer, so a step with no destination renderer never counts as still.
        boolean wantsDestination = !measuring.equals("baseline");
        boolean still = chunks == lastDestinationChunks
                && renderers == lastRenderers
                && runtime.compileQueueOutside(mc.levelRenderer) == 0
                && (!wantsDestination || renderers > 0);
        stable = still ? stable + 1 : 0;
        lastDestinationChunks = chunks;
        lastRenderers = renderers;
        boolean timedOut = ticks >= SETTLE_TIMEOUT_TICKS;
        if ((mine && stable >= STABLE_TICKS) || timedOut) {
            settleTimedOut = timedOut;
            if (timedOut) {
                LOGGER.warn("{} {} had not settled after {} s ({} destination chunks, {} renderers); measuring anyway",
                        PROBE, measuring, ticks / 20, chunks, renderers);
            }
            next(Phase.MEASURE);
        }
    }

    /**
     * The label is set before the server work, so the watchdog message and the settle logs name
     * the new step. A failed open throws, and onServer turns that into serverError.
     */
    private static void open(MinecraftServer server, int offset, String phaseName) {
        measuring = phaseName;
        Identifier world = planet;
        BlockPos at = new BlockPos(sx + offset, sy, sz);
        onServer(server, () -> {
            WorldMaker.Result<WorldMaker.Doorway> result = WorldMaker.get().orElseThrow()
                    .openDoorway(server.overworld(), at, Direction.NORTH, 2, 3, world, null);
            if (!result.ok()) {
                throw new IllegalStateException("could not open a doorway at " + at.toShortString()
                        + ": " + result.problem());
            }
            // The doorway's identifier is kept so close can shut it later.
            DOORWAYS.add(result.value().orElseThrow().here());
        });
        next(Phase.OPEN);
    }

    private static void close(MinecraftServer server) {
        // The list is copied and cleared on the client before queueing; the server lambda iterates
        // only the copy.
        List<Identifier> doorways = List.copyOf(DOORWAYS);
        DOORWAYS.clear();
        onServer(server, () -> {
            WorldMaker maker = WorldMaker.get().orElseThrow();
            for (Identifier here : doorways) {
                maker.closeDoorway(server, here);
            }
        });
        next(Phase.CLOSE);
    }

    /**
     * Yields at most one context, the planet's, and none when the planet is unset or when the
     * client is itself standing in that level.
     */
    private static List<PortalWorldRuntime.Context> destinations(Minecraft mc) {
        List<PortalWorldRuntime.Context> out = new ArrayList<>();
        Identifier world = planet;
        if (world == null) {
            return out;
        }
        PortalWorldRuntime.Context context =
                PortalClient.runtime().get(ResourceKey.create(Registries.DIMENSION, world));
        if (context != null && context.level != mc.level) {
            out.add(context);
        }
        return out;
    }

    /** The renderers drawing the given destination. */
    static List<LevelRenderer> renderersOf(PortalWorldRuntime.Context context) {
        // measure labels index 0 as "primary" and the rest as "secondary-i".
        return context.renderers();
    }

    /**
     * Writes one row for the main renderer, one per destination renderer and one total row. The
     * baseline is stored first, so the baseline's own deltas come out as zero.
     */
    private static void measure(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        Map<String, long[]> histo = RenderMemory.histogram();
        long heap = ScenarioKit.heapAfterGc();
        long vram = RenderMemory.vramUsedBytes();
        if (measuring.equals("baseline")) {
            baselineHisto = histo;
            baselineHeap = heap;
            baselineVram = vram;
        }
        // Long.MIN_VALUE marks a missing histogram; it later becomes NaN in the drawing column and
        // 0 in the per-destination sum.
        long drawingDelta = histo.isEmpty() || baselineHisto.isEmpty()
                ? Long.MIN_VALUE : RenderMemory.drawingDelta(baselineHisto, histo);
        writeHistogram(histo);
        // Measured from beginSettle or, for the closed step, from the CLOSE step.
        long settleMs = (System.nanoTime() - settleStart) / 1_000_000L;

        // Passing -1 for server chunks leaves that cell blank.
        censusRow("main", "player", RenderMemory.of(mc.levelRenderer),
                mc.level.getChunkSource().getLoadedChunksCount(), -1, "");

        List<PortalWorldRuntime.Context> live = destinations(mc);
        long destinationGpu = 0;
        long destinationNative = 0;
        int renderers = 0;
        for (PortalWorldRuntime.Context context : live) {
            List<LevelRenderer> all = renderersOf(context);
            // -1 when there is no server or the server has not loaded the level.
            ServerLevel serverLevel = server == null ? null : server.getLevel(context.level.dimension());
            int serverChunks = serverLevel == null ? -1 : serverLevel.getChunkSource().getLoadedChunksCount();
            for (int i = 0; i < all.size(); i++) {
                RenderMemory.Census census = RenderMemory.of(all.get(i));
                destinationGpu += census.gpuBytes();
                destinationNative += census.stagingNativeBytes();
                renderers++;
                censusRow(context.level.dimension().identifier().toString(),
                        i == 0 ? "primary" : "secondary-" + i, census,
                        context.level.getChunkSource().getLoadedChunksCount(), serverChunks, "");
            }
        }
        double drawingMb = drawingDelta == Long.MIN_VALUE ? Double.NaN : drawingDelta / MB;
        // (GPU + native staging + drawing heap growth clamped at 0) divided by the live count.
        // Example: 100 + 20 + 30 MB with two live destinations gives 75 MB each.
        double perDestination = live.isEmpty() ? Double.NaN
                : (destinationGpu + destinationNative + Math.max(0, drawingDelta == Long.MIN_VALUE ? 0 : drawingDelta)) / MB / live.size();
        // A negative VRAM reading means unknown and becomes NaN.
        double vramMb = vram < 0 ? Double.NaN : vram / MB;
        double vramDelta = vram < 0 || baselineVram < 0 ? Double.NaN : (vram - baselineVram) / MB;

        Map<String, Object> total = cells("total");
        total.put("staging_native_mb", destinationNative / MB);
        total.put("gpu_mb", destinationGpu / MB);
        total.put("live_destinations", live.size());
        total.put("renderers", renderers);
        total.put("heap_mb", heap / MB);
        total.put("heap_delta_mb", (heap - baselineHeap) / MB);
        total.put("drawing_heap_delta_mb", drawingMb);
        total.put("vram_used_mb", vramMb);
        total.put("vram_delta_mb", vramDelta);
        total.put("per_destination_mb", perDestination);
        total.put("settle_ms", settleMs);
        total.put("settle_timeout", settleTimedOut);
        total.put("note", histo.isEmpty() ? "no class histogram" : "");
        ROWS.add(ScenarioKit.row(CSV_HEADER, total));

        LOGGER.info(String.format(Locale.ROOT,
                "%s %s: %d live destination(s), %d renderer(s): GPU buffers %.1f MB, "
                        + "native staging %.1f MB, drawing heap %+.1f MB since the baseline; heap %.1f MB (%+.1f); "
                        + "GPU memory in use %s; per live destination %.1f MB (gate %.0f MB); settled in %d ms%s",
                PROBE, measuring, live.size(), renderers,
                destinationGpu / MB, destinationNative / MB, drawingMb,
                heap / MB, (heap - baselineHeap) / MB,
                Double.isFinite(vramDelta) ? String.format(Locale.ROOT, "%+.1f MB", vramDelta) : "unknown",
                perDestination, LIMIT_MB, settleMs, settleTimedOut ? " (TIMED OUT)" : ""));
        // Cleared here so a timeout flag cannot carry over into the next step's row.
        settleTimedOut = false;
    }

    private static void censusRow(String destination, String renderer, RenderMemory.Census c,
            int clientChunks, int serverChunks, String note) {
        // Joins the census note and the caller's note with "; ", skipping empty ones; "a" and ""
        // gives "a".
        String notes = String.join("; ", List.of(c.note(), note).stream()
                .filter(s -> !s.isEmpty()).toList());
        Map<String, Object> row = cells(renderer);
        row.put("destination", destination);
        row.put("view_distance", c.viewDistance());
        row.put("view_sections", c.sections());
        row.put("section_height", c.sectionHeight());
        row.put("meshed", c.meshed());
        row.put("empty", c.empty());
        row.put("uncompiled", c.uncompiled());
        row.put("staging_kind", c.stagingKind());
        row.put("staging_native_mb", c.stagingNativeBytes() / MB);
        row.put("staging_gpu_mb", c.stagingGpuBytes() / MB);
        row.put("uber_heaps", c.uberHeaps());
        row.put("uber_mb", c.uberBytes() / MB);
        row.put("uber_allocations", c.uberAllocations());
        row.put("gpu_mb", c.gpuBytes() / MB);
        row.put("client_chunks", clientChunks);
        // Negative counts are written as an empty cell rather than -1.
        row.put("server_chunks", serverChunks < 0 ? "" : serverChunks);
        row.put("note", notes);
        ROWS.add(ScenarioKit.row(CSV_HEADER, row));
        LOGGER.info(String.format(Locale.ROOT,
                "%s %s %s %s: grid radius %d, %d sections (%d high: %d meshed, %d empty, %d never built); "
                        + "staging %s %.1f MB native + %.1f MB GPU; %d uber heaps %.1f MB for %d meshes; "
                        + "%d client chunks%s",
                PROBE, measuring, destination, renderer,
                c.viewDistance(), c.sections(), c.sectionHeight(), c.meshed(), c.empty(), c.uncompiled(),
                c.stagingKind(), c.stagingNativeBytes() / MB, c.stagingGpuBytes() / MB,
                c.uberHeaps(), c.uberBytes() / MB, c.uberAllocations(),
                clientChunks, notes.isEmpty() ? "" : " (" + notes + ")"));
    }

    /**
     * Builds the columns shared by every row; LinkedHashMap keeps them in insertion order.
     */
    private static Map<String, Object> cells(String renderer) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("run", ScenarioKit.runId());
        row.put("rd", ScenarioKit.RD);
        row.put("backend", backend);
        row.put("phase", measuring);
        row.put("renderer", renderer);
        return row;
    }

    /** Writes the top heap growth since the baseline, by class. */
    private static void writeHistogram(Map<String, long[]> histo) {
        // Needs both histograms. For the baseline step, baselineHisto was just set to the same
        // map, so the file compares the histogram with itself.
        if (histo.isEmpty() || baselineHisto.isEmpty()) {
            return;
        }
        Path file = ScenarioKit.captures()
                .resolve("portalcensus-histo-" + measuring + ScenarioKit.suffix() + ".txt");
        try {
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# heap growth since the baseline, by class: bytes, instances, "
                    + "class ([drawing] = counted as the renderers')");
            lines.addAll(RenderMemory.topGrowth(baselineHisto, histo, 60));
            Files.write(file, lines);
        } catch (IOException e) {
            // A write failure is only logged, and the run continues.
            LOGGER.warn("{} could not write {}", PROBE, file, e);
        }
    }

    /**
     * Restores the cleared box on the server, writes the CSV and ends the run. CLEARED is copied
     * and emptied before queueing so the blocks are restored once. server.execute is used
     * directly, so serverBusy is not raised after DONE.
     */
    private static void finish(@Nullable MinecraftServer server) {
        if (server != null && !CLEARED.isEmpty()) {
            Map<BlockPos, BlockState> cleared = new HashMap<>(CLEARED);
            CLEARED.clear();
            server.execute(() -> {
                ServerLevel overworld = server.overworld();
                cleared.forEach((pos, state) ->
                        overworld.setBlock(pos, state, Block.UPDATE_CLIENTS));
            });
        }
        writeCsv();
        phase = Phase.DONE;
        LOGGER.info("{} done: {} rows", PROBE, ROWS.size());
        ScreenCapture.hold(1);
    }

    /**
     * Called from finish and from the abort handler; it appends nothing when no rows exist.
     */
    private static void writeCsv() {
        if (!ROWS.isEmpty()) {
            ScenarioKit.appendCsv(PROBE, "portalcensus", CSV_HEADER, ROWS);
        }
    }

    /**
     * Reuses the first tall definition, in creation order, whose path starts with "tallprobe_",
     * and loads it if needed; otherwise it creates a new one. Any missing result throws inside the
     * server task and becomes serverError.
     */
    private static ServerLevel tallPlanet(MinecraftServer server) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            boolean tall = definition.generator().planet()
                    .map(PlanetSettings::isTall).orElse(false);
            if (tall && definition.id().getPath().startsWith(TALL_NAME + "_")) {
                return PortalCommandHooks.manager().ensureLoaded(server, definition).orElseThrow();
            }
        }
        PlanetSettings settings = PlanetSettings.tall(TALL_SEED, 512,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);
        return PlanetWorlds.create(server, TALL_NAME, settings).orElseThrow();
    }

    /**
     * Sets serverBusy before queueing, and the finally block clears it even when the work throws.
     * A failure stores its toString for tick to abort with. A null server records the error
     * immediately, and the next tick aborts.
     */
    private static void onServer(@Nullable MinecraftServer server, Runnable work) {
        if (server == null) {
            serverError = "no integrated server";
            return;
        }
        serverBusy = true;
        server.execute(() -> {
            try {
                work.run();
            } catch (Throwable failure) {
                LOGGER.error("{} server step failed", PROBE, failure);
                serverError = failure.toString();
            } finally {
                serverBusy = false;
            }
        });
    }

}
