/*
 * Runs a client-side dynamic-light benchmark inside a singleplayer world, driven one client tick
 * at a time by a phase state machine. Armor stands orbit the spawn point while each planned mode
 * and round is measured in turn, and one CSV row of frame, tick and terrain GPU statistics is
 * recorded per window. An optional pair test then photographs a closed room lit first by a placed
 * torch and then by a held torch, and compares the two pictures. Server-side work is posted
 * through onServer, and the serverBusy and serverError flags let the tick loop wait on it or
 * abort. The run ends in finish, or in the watchdog's abort callback, and either path writes the
 * collected rows.
 */
package com.melnevex.core.client.dev.probe.scenario;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.light.DynamicLightConfig;
import com.melnevex.core.client.light.DynamicLights;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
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
 * The dynamic-light probe. Armor stands orbit spawn holding torches (lit), sticks (dark)
 * or torches with the dynamic-light switch off (off, only when the switch can be set),
 * one measurement window per mode and round; frame CPU time, GPU time of the opaque and
 * translucent terrain passes, the compile queue and the number of re-meshed sections
 * are written to a CSV. Afterwards a placed torch block and a held torch are
 * photographed in a closed room and the two pictures compared.
 */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class DynLightProbe {
    /**
     * Scenario key checked by ScenarioKit.wanted and used to register the whole-screen capture
     * hook that starts the run.
     */
    public static final String NAME = "dynlight";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Tag put in front of every log line and handed to the watchdog, the capture calls and the CSV
     * writer.
     */
    private static final String PROBE = "DYNLIGHT";

    /**
     * Each tuning property is read once, at class load; values below 1 are raised to 1, so a
     * sources value of 0 still spawns one stand. SOURCES also sizes the three orbit arrays.
     */
    private static final int SOURCES = Math.max(1, Integer.getInteger("melnevex.probe.dynlight.sources", 16));
    /**
     * Converted into a per-stand angular rate in spawnStands; text that does not parse falls back
     * to 0.25 through doubleProperty.
     */
    private static final double SPEED = doubleProperty("melnevex.probe.dynlight.speed", 0.25); // blocks per tick
    private static final int ROUNDS = Math.max(1, Integer.getInteger("melnevex.probe.dynlight.rounds", 3));
    /**
     * Whole seconds, clamped to at least 1, converted to nanoseconds: the default of 10 gives
     * 10_000_000_000 ns of wall-clock time per window.
     */
    private static final long MEASURE_NANOS = Math.max(1, Long.getLong("melnevex.probe.dynlight.seconds", 10)) * 1_000_000_000L;
    /**
     * Any value other than "false", in any letter case, keeps the pair test on.
     */
    private static final boolean PAIR = !"false".equalsIgnoreCase(System.getProperty("melnevex.probe.dynlight.pair", "true"));

    /**
     * Counted from the reset in next(), so recording starts 40 ticks after a mode switch, which is
     * 2 s at the 20 ticks a second the settle warning also assumes.
     */
    private static final int WARM_TICKS = 40;
    private static final int STABLE_TICKS = 40;
    /**
     * Once SETTLE has run this many ticks without settling, the run goes on with a warning; the
     * pair test applies the same bound to SETTLE.ticks().
     */
    private static final int SETTLE_TIMEOUT_TICKS = 1200;
    /**
     * Ticks between adding the held-torch stand and reading its light and taking its picture.
     */
    private static final int HELD_WAIT_TICKS = 40;
    /**
     * Client-side ids are ID_BASE + i for stand i, and HELD_ID sits 1000 above the base, so it
     * stays apart from the orbiting stands while SOURCES is at most 1000. Removal goes by these
     * ids.
     */
    private static final int ID_BASE = 2_113_929_216;
    private static final int HELD_ID = ID_BASE + 1000;

    /**
     * Wall-clock limits per phase, checked in overLimit against phaseStart through
     * ProbeWatchdog.passed.
     */
    private static final long SETUP_LIMIT_MS = 120_000;
    private static final long SETTLE_LIMIT_MS = 90_000;
    private static final long PAIR_LIMIT_MS = 240_000;
    /**
     * The measurement window plus 60 s, 70_000 ms by default; SWITCH, WARM and MEASURE each count
     * it from their own phaseStart.
     */
    private static final long MODE_LIMIT_MS = MEASURE_NANOS / 1_000_000 + 60_000;

    /** The most extra CPU time lit stands may cost over dark ones; above it the verdict fails. */
    static final double CPU_LIMIT_MS = 0.3; // per frame
    /**
     * Same bound, applied to the summed opaque and translucent terrain GPU time of lit over dark.
     */
    static final double GPU_LIMIT_MS = 0.3; // per frame

    /**
     * Normal order is SETUP, ARRIVE, SETTLE, then SWITCH, WARM and MEASURE once per plan step,
     * then PAIR or FINISH, and DONE; IDLE and DONE make tick and frame return at once.
     */
    private enum Phase { IDLE, SETUP, ARRIVE, SETTLE, SWITCH, WARM, MEASURE, PAIR, FINISH, DONE }

    /**
     * LIT holds torches with the switch on, DARK holds sticks with the switch on, and OFF holds
     * torches with the switch off.
     */
    enum Mode { LIT, DARK, OFF }

    private record Step(Mode mode, int round) {}

    private static volatile Phase phase = Phase.IDLE;
    /**
     * Set by onServer before work is posted and cleared on the server thread when it ends; SETUP
     * and every pair step wait while it is true.
     */
    private static volatile boolean serverBusy;
    /**
     * A non-null value makes the next client tick abort the run through the watchdog.
     */
    private static volatile @Nullable String serverError;

    private static final List<Step> PLAN = new ArrayList<>();
    /**
     * Client-only entities; index i matches slot i of RADIUS, ANGLE and OMEGA and id ID_BASE + i.
     */
    private static final List<ArmorStand> STANDS = new ArrayList<>();
    private static final double[] RADIUS = new double[SOURCES];
    private static final double[] ANGLE = new double[SOURCES];
    /**
     * Angular speed in radians per tick; the sign alternates between stands so neighbours orbit in
     * opposite directions.
     */
    private static final double[] OMEGA = new double[SOURCES];
    /**
     * One CSV line per plan step; verdict reads these strings back through median.
     */
    private static final List<String> ROWS = new ArrayList<>();
    private static final List<String> PAIR_ROWS = new ArrayList<>();
    /**
     * Keyed by object identity, so remeshed counts the sections whose mesh object was replaced
     * after the window began.
     */
    private static final IdentityHashMap<SectionRenderDispatcher.RenderSection, SectionMesh> MESHES = new IdentityHashMap<>();
    private static final ViewSettle SETTLE = new ViewSettle();

    /**
     * Decided once in start; when false, setSwitch and restoreSwitch do nothing and no OFF steps
     * are planned.
     */
    private static boolean lightSwitch;
    /**
     * Ticks since the last next(); some pair steps also zero it to start a fresh wait.
     */
    private static int ticks;
    private static int step;   // current plan index
    private static int pairStep; // current pair-test sub-step, run across ticks
    /**
     * Highest compile-queue size seen during the current MEASURE window.
     */
    private static int queueMax;
    private static int litTicks;
    /**
     * Drives the orbit angle in place; reset only when stands spawn, so the orbits run on unbroken
     * across all modes.
     */
    private static int moveTicks;
    /**
     * System.nanoTime of the last next(); the measurement window and the watchdog limits are timed
     * from it.
     */
    private static long phaseStart;
    private static long litSum;
    /**
     * Centre of the orbits and teleport target; written on the server thread in start and
     * buildRoom and read on the client thread.
     */
    private static volatile double cx, cy, cz;
    /**
     * Applied to the camera on every render frame through ScenarioKit.pose.
     */
    private static volatile float yaw;
    private static volatile float pitch = 25F;

    /**
     * Commas are replaced by semicolons before these are stored, so they never split a CSV cell
     * when median splits rows on commas.
     */
    private static String backend = "";
    private static String gpu = "";

    // Pair test state: the torch block placed for P, its entity-light twin for H,
    // and the room the torch is set into (restored after).
    private static volatile @Nullable BlockPos torchAt;
    /**
     * Every cell the room replaced, with its previous state, so tearDownRoom can put each one
     * back.
     */
    private static final Map<BlockPos, BlockState> ROOM_BEFORE = new HashMap<>();
    /**
     * Null until the capture callback delivers the placed picture; pair step 7 waits on it.
     */
    private static ScenarioKit.@Nullable Shot placedShot;
    private static boolean heldShotDone;
    /**
     * Block light at the torch cell, or -1 until measured.
     */
    private static int placedLevel = -1;
    private static int heldLevel = -1;

    /** The column set of one dynlight CSV row. */
    static final String CSV_HEADER = "run,rd,backend,gpu,mode,round,sources,lit_sources,"
            + "speed_blocks_per_tick,frames,frame_p50_ms,frame_p95_ms,fps_mean,"
            + "cpu_frame_mean_us,cpu_frame_p50_us,cpu_frame_p95_us,cpu_tick_mean_us,"
            + "gpu_opaque_mean_us,gpu_opaque_p50_us,gpu_opaque_p95_us,"
            + "gpu_translucent_mean_us,gpu_samples,gpu_missing,"
            + "remeshed_sections,compile_queue_max,throttle";

    /** The column set of one pair row. */
    static final String PAIR_HEADER = "run,rd,backend,gpu,placed_shot,held_shot,diff_picture,"
            + "placed_block_light,held_dynamic_light,"
            + "pixels,differing,pct_over_2,pct_over_16,max_diff,mean_abs_diff,"
            + "luma_placed,luma_held,luma_held_minus_placed";

    private DynLightProbe() {}

    /**
     * Does nothing unless this scenario was asked for; enqueueWork defers register to NeoForge's
     * main-thread queue after client setup.
     */
    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        if (!ScenarioKit.wanted(NAME)) {
            return;
        }
        event.enqueueWork(DynLightProbe::register);
    }

    /**
     * Installs the frame CPU and terrain GPU timers, hooks tick() to each client tick and frame()
     * to each render frame, and starts the run when the whole-screen capture named NAME fires. The
     * capture function itself returns null.
     */
    private static void register() {
        FrameCpuBracket.install();
        TerrainGpuTimer.install();
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> frame());
        // Acts only while a run is active; DONE is set first so tick and frame stop before
        // cleanup, and whatever rows exist are still written.
        ProbeWatchdog.onAbort(reason -> {
            if (phase != Phase.IDLE && phase != Phase.DONE) {
                phase = Phase.DONE;
                cleanUpClient(Minecraft.getInstance());
                writeCsv();
            }
        });
        ScreenCapture.registerWhole(NAME, player -> {
            start();
            return null;
        });
    }

    /**
     * Without an integrated server or a local player, the run goes straight to DONE and measures
     * nothing.
     */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            LOGGER.error("{} needs a singleplayer world; nothing measured", PROBE);
            phase = Phase.DONE;
            return;
        }
        ScenarioKit.prepareOptions(mc, ScenarioKit.RD);
        DeviceInfo dev = RenderSystem.getDevice().getDeviceInfo();
        backend = dev.backendName().replace(',', ';');
        gpu = dev.name().replace(',', ';');

        // Per round: LIT, DARK, then OFF when the switch can be set. The default of 3 rounds gives
        // 9 steps with the switch and 6 without it.
        lightSwitch = canSwitch();
        PLAN.clear();
        for (int round = 1; round <= ROUNDS; round++) {
            PLAN.add(new Step(Mode.LIT, round));
            PLAN.add(new Step(Mode.DARK, round));
            if (lightSwitch) {
                PLAN.add(new Step(Mode.OFF, round));
            }
        }
        LOGGER.info("{} start: rd {}, {} sources at {} blocks a tick, {} rounds of {} s, {} backend on {}, off mode {}, pair {}",
            PROBE, ScenarioKit.RD, SOURCES, SPEED, ROUNDS, MEASURE_NANOS / 1_000_000_000L, backend, gpu,
            lightSwitch ? "on" : "unavailable", PAIR);

        TerrainGpuTimer.enable(true); // armed once for the whole run
        phase = Phase.SETUP;
        phaseStart = System.nanoTime();
        // The UUID is taken on the client thread so the server task can look up the matching
        // ServerPlayer.
        UUID id = mc.player.getUUID();
        // Freezes time and weather at midnight, makes the player a spectator, and puts the centre
        // at the middle of the spawn block, 2 blocks above its motion-blocking height.
        onServer(server, () -> {
            ScenarioKit.commands(server,
                "gamerule advance_time false", "gamerule advance_weather false",
                "gamerule spawn_mobs false", "weather clear", "time set midnight");
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.setGameMode(GameType.SPECTATOR);
            ServerLevel level = server.overworld();
            BlockPos spawn = level.getRespawnData().pos();
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
            cx = spawn.getX() + 0.5;
            cy = ground + 2.0;
            cz = spawn.getZ() + 0.5;
            yaw = 0F;
            pitch = 25F;
            p.teleportTo(level, cx, cy, cz, Set.of(), yaw, pitch, true);
        });
    }

    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Renewed on every active tick; finish calls it again with 1.
        ScreenCapture.hold(100);
        // Any open screen is closed on every tick, so the world view is what gets rendered and
        // measured.
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        ticks++;
        // When a phase runs past its limit, the watchdog handles the run and the rest of this tick
        // is skipped.
        if (overLimit()) {
            return;
        }
        // Read once into a local, since the server thread can write the field at any time.
        String error = serverError;
        if (error != null) {
            ProbeWatchdog.abort(PROBE, "server step failed: " + error);
            return;
        }
        // Stands move on every active tick, warm-up and measurement included; before SETTLE ends
        // and after removal the list is empty, so this does nothing.
        moveStands(mc);

        switch (phase) {
            case SETUP -> {
                // Waits for start's server task to finish.
                if (!serverBusy) {
                    next(Phase.ARRIVE);
                }
            }
            case ARRIVE -> {
                // Arrival means the overworld and within 2 blocks of the centre (squared distance
                // under 4); after 600 ticks, 30 s, the run aborts.
                if (mc.level.dimension().equals(Level.OVERWORLD) && mc.player.distanceToSqr(cx, cy, cz) < 4.0) {
                    SETTLE.reset();
                    next(Phase.SETTLE);
                } else if (ticks > 600) {
                    ProbeWatchdog.abort(PROBE, "the player never arrived at spawn");
                }
            }
            case SETTLE -> {
                boolean done = SETTLE.tick(mc, STABLE_TICKS);
                if (done || ticks >= SETTLE_TIMEOUT_TICKS) {
                    if (!done) {
                        LOGGER.warn("{} the view had not settled after {} s; measuring anyway",
                            PROBE, ticks / 20);
                    }
                    // The stands spawn only once the view has settled.
                    spawnStands(mc);
                    step = 0;
                    next(Phase.SWITCH);
                }
            }
            case SWITCH -> {
                // Sets the items and the switch for the current step; WARM then starts counting
                // from 0.
                apply(mc, PLAN.get(step).mode());
                next(Phase.WARM);
            }
            case WARM -> {
                if (ticks >= WARM_TICKS) {
                    // Meshes are recorded and the counters zeroed at the start of the window, so
                    // rebuilds during warm-up are not counted.
                    watchMeshes(mc);
                    queueMax = 0;
                    litSum = 0;
                    litTicks = 0;
                    FrameCpuBracket.record(true);
                    TerrainGpuTimer.record(true);
                    next(Phase.MEASURE);
                }
            }
            case MEASURE -> {
                var dispatcher = mc.levelRenderer.sectionRenderDispatcher();
                if (dispatcher != null) {
                    queueMax = Math.max(queueMax, dispatcher.getCompileQueueSize());
                }
                litSum += litStands(mc);
                litTicks++;
                // The window ends on wall-clock time, not a tick count, so the tick rate does not
                // change its length.
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    FrameCpuBracket.record(false);
                    TerrainGpuTimer.record(false);
                    // The row is written before step advances, so it carries the step just
                    // measured.
                    snapshot(mc, PLAN.get(step));
                    step++;
                    if (step < PLAN.size()) {
                        next(Phase.SWITCH);
                    } else {
                        // The switch is restored and the orbiting stands removed before the pair
                        // test or finish runs.
                        restoreSwitch();
                        removeStands(mc);
                        pairStep = 0;
                        next(PAIR ? Phase.PAIR : Phase.FINISH);
                    }
                }
            }
            case PAIR -> pair(mc);
            case FINISH -> finish(mc);
            default -> {
            }
        }
    }

    /**
     * Resets both the tick counter and the nanosecond timebase that the phases and overLimit
     * measure from.
     */
    private static void next(Phase to) {
        phase = to;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    private static void frame() {
        if (phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        ScenarioKit.pose(Minecraft.getInstance(), yaw, pitch);
    }

    /**
     * IDLE, FINISH and DONE map to 0, meaning no limit; the label passed to the watchdog names the
     * pair step when one is running.
     */
    private static boolean overLimit() {
        long limit = switch (phase) {
            case SETUP, ARRIVE -> SETUP_LIMIT_MS;
            case SETTLE -> SETTLE_LIMIT_MS;
            case SWITCH, WARM, MEASURE -> MODE_LIMIT_MS;
            case PAIR -> PAIR_LIMIT_MS;
            default -> 0L;
        };
        return limit > 0 && ProbeWatchdog.passed(
            PROBE, "phase " + phase + (phase == Phase.PAIR ? " step " + pairStep : ""), phaseStart, limit);
    }

    private static void spawnStands(Minecraft mc) {
        removeStands(mc);
        moveTicks = 0;
        for (int i = 0; i < SOURCES; i++) {
            // Orbit radii spread evenly from 6 to 40 blocks.
            RADIUS[i] = 6.0 + 34.0 * i / Math.max(1, SOURCES - 1);
            ANGLE[i] = 2.399963229728653 * i; // golden-angle spread
            // Dividing by the radius makes every stand cover SPEED blocks of arc per tick; at
            // radius 6 and 0.25 that is about 0.0417 radians per tick.
            OMEGA[i] = (SPEED / RADIUS[i]) * (i % 2 == 0 ? 1 : -1);
            // The stand exists only in the client level under a fixed id, so the server never sees
            // it.
            ArmorStand stand = new ArmorStand(EntityTypes.ARMOR_STAND, mc.level);
            stand.setId(ID_BASE + i);
            stand.setNoGravity(true);
            place(mc, stand, i);
            stand.setOldPosAndRot(); // no interpolation jump between samples
            mc.level.addEntity(stand);
            STANDS.add(stand);
        }
    }

    /**
     * The old position is copied before each move, so rendering interpolates only over the last
     * tick's step.
     */
    private static void moveStands(Minecraft mc) {
        if (STANDS.isEmpty()) {
            return;
        }
        moveTicks++;
        for (int i = 0; i < STANDS.size(); i++) {
            ArmorStand stand = STANDS.get(i);
            stand.setOldPosAndRot();
            place(mc, stand, i);
        }
    }

    /**
     * The angle grows linearly with moveTicks; the stand's feet are set to the motion-blocking
     * height of the column it is over, so it follows the terrain.
     */
    private static void place(Minecraft mc, ArmorStand stand, int i) {
        double a = ANGLE[i] + OMEGA[i] * moveTicks;
        double x = cx + RADIUS[i] * Math.cos(a);
        double z = cz + RADIUS[i] * Math.sin(a);
        int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
        stand.setPos(x, ground, z);
    }

    /**
     * The list is cleared even when there is no level to remove from.
     */
    private static void removeStands(Minecraft mc) {
        if (mc.level != null) {
            for (ArmorStand stand : STANDS) {
                mc.level.removeEntity(stand.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        STANDS.clear();
    }

    /** Put the round's item in every stand's hand and set the light switch for it. */
    private static void apply(Minecraft mc, Mode mode) {
        // Each stand gets its own copy, so no two stands share one stack.
        ItemStack item = mode == Mode.DARK ? new ItemStack(Items.STICK) : new ItemStack(Items.TORCH);
        for (ArmorStand stand : STANDS) {
            stand.setItemSlot(EquipmentSlot.MAINHAND, item.copy());
        }
        // The switch is on for LIT and DARK and off only for OFF; setSwitch ignores it when
        // overrides cannot be set.
        setSwitch(mode != Mode.OFF);
    }

    /** How many of the stands currently have a block light of at least 10 at their eyes. */
    private static int litStands(Minecraft mc) {
        int lit = 0;
        for (ArmorStand stand : STANDS) {
            Vec3 p = stand.getEyePosition();
            int packed = DynamicLights.withDynamicLight(mc.level,
                net.minecraft.util.Mth.floor(p.x), net.minecraft.util.Mth.floor(p.y), net.minecraft.util.Mth.floor(p.z), 0);
            // Only the block-light part of the packed value is compared with 10.
            if (net.minecraft.util.LightCoordsUtil.block(packed) >= 10) {
                lit++;
            }
        }
        return lit;
    }

    private static boolean canSwitch() {
        // When a system property fixes the dynamic-light option, no session override
        // can be set, so the off mode is skipped.
        return !DynamicLightConfig.fixedByProperty();
    }

    /**
     * Sets a session override only when no system property fixes the option.
     */
    private static void setSwitch(boolean on) {
        if (lightSwitch) {
            DynamicLightConfig.overrideForSession(on);
        }
    }

    /**
     * Passing null clears the session override.
     */
    private static void restoreSwitch() {
        if (lightSwitch) {
            DynamicLightConfig.overrideForSession(null);
        }
    }

    /**
     * Records, by identity, the mesh each visible section holds right now.
     */
    private static void watchMeshes(Minecraft mc) {
        MESHES.clear();
        for (var section : mc.levelRenderer.visibleSections()) {
            MESHES.put(section, section.getSectionMesh());
        }
    }

    private static int remeshed() {
        int changed = 0;
        for (var entry : MESHES.entrySet()) {
            if (entry.getKey().getSectionMesh() != entry.getValue()) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * From the header mapping, index 0 of each stats array is the mean, 1 the p50 and 2 the p95,
     * in nanoseconds, hence the divisions by 1e6 for ms and 1e3 for µs. The fps value is 1e9 over
     * the mean frame interval: a 16_666_667 ns mean gives 60 fps. The lit average is NaN when no
     * tick was counted.
     */
    private static void snapshot(Minecraft mc, Step s) {
        double[] cpu = FrameCpuBracket.FRAME.stats();
        double[] tick = FrameCpuBracket.TICK.stats();
        double[] gap = FrameCpuBracket.INTERVAL.stats();
        double[] opaque = TerrainGpuTimer.OPAQUE.stats();
        double[] translucent = TerrainGpuTimer.TRANSLUCENT.stats();
        double lit = litTicks == 0 ? Double.NaN : (double) litSum / litTicks;
        int remeshed = remeshed();
        String throttle = mc.getFramerateLimitTracker().getThrottleReason().name();
        String mode = s.mode().name().toLowerCase(java.util.Locale.ROOT);

        // Argument order must match CSV_HEADER column for column.
        ROWS.add(ScenarioKit.row(ScenarioKit.runId(), ScenarioKit.RD, backend, gpu, mode, s.round(),
            SOURCES, lit, SPEED, FrameCpuBracket.INTERVAL.count(), gap[1] / 1e6, gap[2] / 1e6,
            1e9 / gap[0],
            cpu[0] / 1e3, cpu[1] / 1e3, cpu[2] / 1e3, tick[0] / 1e3,
            opaque[0] / 1e3, opaque[1] / 1e3, opaque[2] / 1e3, translucent[0] / 1e3,
            TerrainGpuTimer.OPAQUE.count(), TerrainGpuTimer.missing(),
            remeshed, queueMax, throttle));
        LOGGER.info(String.format(java.util.Locale.ROOT,
            "%s %s round %d: %d frames, frame p50 %.2f ms; frame-start bracket %.1f us mean (p95 %.1f); tick bracket %.1f us; GPU opaque terrain %.1f us, translucent %.1f us (%d samples, %d missing); %.1f of %d stands lit; %d sections re-meshed, compile queue up to %d; throttle %s",
            PROBE, mode, s.round(), FrameCpuBracket.INTERVAL.count(), gap[1] / 1e6,
            cpu[0] / 1e3, cpu[2] / 1e3, tick[0] / 1e3, opaque[0] / 1e3, translucent[0] / 1e3,
            TerrainGpuTimer.OPAQUE.count(), TerrainGpuTimer.missing(),
            lit, SOURCES, remeshed, queueMax, throttle));
    }

    /**
     * The light pair: P photographs the room lit by a placed torch block; H removes the
     * block and photographs the room lit by a torch held by an armor stand at the same
     * spot. The two pictures are then compared.
     */
    private static void pair(Minecraft mc) {
        // Runs one step per tick. 0 builds the room, 1 waits to arrive within 1 block, 2/5/8 wait
        // for the view to settle, 3 places the torch, 6 reads and shoots the placed light, 7
        // removes the torch, 9 adds the held stand, 10 reads and shoots the held light, 11 removes
        // the stand and the room, then FINISH. Nothing advances while a server task is pending.
        IntegratedServer server = mc.getSingleplayerServer();
        if (serverBusy) {
            return;
        }
        switch (pairStep) {
            case 0 -> {
                onServer(server, () -> buildRoom(server, mc.player.getUUID()));
                pairStep++;
            }
            case 1 -> {
                if (mc.player.distanceToSqr(cx, cy, cz) < 1.0) {
                    SETTLE.reset();
                    pairStep++;
                } else if (ticks > 600) {
                    ProbeWatchdog.abort(PROBE, "the player never arrived in the room");
                }
            }
            case 2, 5, 8 -> {
                // A settle, or a timeout on SETTLE's own tick count, moves on and zeroes the tick
                // counter.
                if (SETTLE.tick(mc, STABLE_TICKS) || SETTLE.ticks() >= SETTLE_TIMEOUT_TICKS) {
                    pairStep++;
                    ticks = 0;
                }
            }
            case 3 -> {
                BlockPos at = torchAt;
                // Flag 3 makes setBlock update neighbours and send the change to clients.
                onServer(server, () -> server.overworld().setBlock(at, Blocks.TORCH.defaultBlockState(), 3));
                SETTLE.reset();
                pairStep++;
            }
            // Takes one tick with no action before the settle wait of step 5.
            case 4 -> pairStep++;
            case 6 -> {
                // Block light as the client level sees it at the torch cell.
                placedLevel = mc.level.getBrightness(LightLayer.BLOCK, torchAt);
                placedShot = null;
                // The capture is asynchronous; its callback stores the shot, which step 7 waits
                // for.
                ScenarioKit.shoot(PROBE, "dynlight-pair-placed-" + ScenarioKit.RD + ScenarioKit.suffix(),
                    shot -> placedShot = shot);
                pairStep++;
            }
            case 7 -> {
                if (placedShot == null) {
                    return; // the capture is still in flight
                }
                BlockPos at = torchAt;
                onServer(server, () -> server.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3));
                SETTLE.reset();
                pairStep++;
            }
            case 9 -> {
                // The same torch, held by an entity: nothing is placed.
                ArmorStand held = new ArmorStand(EntityTypes.ARMOR_STAND, mc.level);
                held.setId(HELD_ID);
                held.setNoGravity(true);
                held.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TORCH));
                BlockPos at = torchAt;
                // Eye at the centre of the torch block's cell.
                held.setPos(at.getX() + 0.5, at.getY() + 0.5 - held.getEyeHeight(), at.getZ() + 0.5);
                held.setOldPosAndRot();
                mc.level.addEntity(held);
                ticks = 0;
                pairStep++;
            }
            case 10 -> {
                if (ticks < HELD_WAIT_TICKS) {
                    return;
                }
                BlockPos at = torchAt;
                // Light at the same cell read through the dynamic-light path, which includes the
                // held torch.
                heldLevel = net.minecraft.util.LightCoordsUtil.block(
                    DynamicLights.withDynamicLight(mc.level, at.getX(), at.getY(), at.getZ(), 0));
                heldShotDone = false;
                // compared() runs when the held picture arrives and sets heldShotDone.
                ScenarioKit.shoot(PROBE, "dynlight-pair-held-" + ScenarioKit.RD + ScenarioKit.suffix(),
                    DynLightProbe::compared);
                pairStep++;
            }
            case 11 -> {
                if (!heldShotDone) {
                    return;
                }
                // The stand is removed on the client before the server restores the room.
                mc.level.removeEntity(HELD_ID, Entity.RemovalReason.DISCARDED);
                onServer(server, () -> tearDownRoom(server));
                pairStep++;
            }
            default -> {
                next(Phase.FINISH);
            }
        }
    }

    /**
     * Runs on the server thread. It fills a 13 × 7 × 13 block volume around the spawn column:
     * stone walls, floor and ceiling, air inside, two stone pillars and one stair, then teleports
     * the player to the middle of the floor.
     */
    private static void buildRoom(MinecraftServer server, UUID id) {
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getRespawnData().pos();
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
        // A closed stone room 30 blocks above the ground, kept below the build limit;
        // the cells it replaces are remembered and restored afterwards.
        int rx = spawn.getX();
        // With ground 64 and a top Y of 319, this gives min(307, 94) = 94.
        int ry = Math.min(level.getMaxY() - 12, ground + 30);
        int rz = spawn.getZ();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        ROOM_BEFORE.clear();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = 0; dy <= 6; dy++) {
                for (int dz = -6; dz <= 6; dz++) {
                    BlockPos p = new BlockPos(rx + dx, ry + dy, rz + dz);
                    ROOM_BEFORE.put(p, level.getBlockState(p));
                    boolean shell = Math.abs(dx) == 6 || Math.abs(dz) == 6 || dy == 0 || dy == 6;
                    boolean pillar = (dx == -2 && dz == 2) || (dx == 3 && dz == 0);
                    // Flag 2 sends each change to clients without neighbour updates.
                    level.setBlock(p, shell || pillar ? stone : air, 2);
                }
            }
        }
        // The stair and the torch cell both lie inside the volume already recorded, so
        // tearDownRoom restores them too.
        level.setBlock(new BlockPos(rx + 1, ry + 1, rz + 3), Blocks.OAK_STAIRS.defaultBlockState(), 2);
        torchAt = new BlockPos(rx, ry + 1, rz - 3);
        cx = rx + 0.5;
        cy = ry + 1.0;
        cz = rz - 0.5;
        yaw = 0F;
        pitch = 35F;
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        p.teleportTo(level, cx, cy, cz, Set.of(), yaw, pitch, true);
        ScenarioKit.commands(server, "time set midnight");
    }

    /**
     * Runs on the server thread and writes each recorded state back with flag 2.
     */
    private static void tearDownRoom(MinecraftServer server) {
        ServerLevel level = server.overworld();
        for (var entry : ROOM_BEFORE.entrySet()) {
            level.setBlock(entry.getKey(), entry.getValue(), 2);
        }
        ROOM_BEFORE.clear();
    }

    /**
     * heldShotDone is set first, so pair step 11 moves on even when no comparison is made. The
     * last column is held luma minus placed luma. A failure to write the difference picture is
     * logged, and the row is still added.
     */
    private static void compared(ScenarioKit.Shot held) {
        heldShotDone = true;
        ScenarioKit.Shot placed = placedShot;
        if (placed == null || placed.argb().length != held.argb().length) {
            LOGGER.error("{} the pair's shots are missing or differ in size; no comparison", PROBE);
            return;
        }
        ImageDiff stats = ImageDiff.compare(placed.argb(), held.argb());
        String diffName = "dynlight-pair-diff-" + ScenarioKit.RD + ScenarioKit.suffix();
        try {
            ImageDiff.writePicture(ScenarioKit.captures().resolve(diffName + ".png"),
                held.width(), held.height(), placed.argb(), held.argb(), 8.0);
        } catch (Exception e) {
            LOGGER.error("{} could not write {}", PROBE, diffName, e);
        }
        PAIR_ROWS.add(ScenarioKit.row(ScenarioKit.runId(), ScenarioKit.RD, backend, gpu,
            placed.name(), held.name(), diffName, placedLevel, heldLevel,
            stats.pixels(), stats.differing(), stats.percentOver2(), stats.percentOver16(),
            stats.maxDiff(), stats.meanAbs(), stats.lumaA(), stats.lumaB(), stats.lumaB() - stats.lumaA()));
        LOGGER.info(String.format(java.util.Locale.ROOT,
            "%s pair: placed torch block light %d, held torch dynamic light %d at P; %.2f%% of pixels differ by more than 2 (%.2f%% by more than 16), max %d, mean %.2f; luma placed %.1f held %.1f",
            PROBE, placedLevel, heldLevel, stats.percentOver2(), stats.percentOver16(),
            stats.maxDiff(), stats.meanAbs(), stats.lumaA(), stats.lumaB()));
    }

    /**
     * Cleans up, writes rows, logs the verdict, and then marks DONE.
     */
    private static void finish(Minecraft mc) {
        cleanUpClient(mc);
        writeCsv();
        verdict();
        phase = Phase.DONE;
        LOGGER.info("{} done: {} rows, {} pair rows", PROBE, ROWS.size(), PAIR_ROWS.size());
        ScreenCapture.hold(1);
    }

    /**
     * Stops both recorders, disables GPU timing, clears the override and removes every probe
     * entity; the abort callback and finish both call it.
     */
    private static void cleanUpClient(Minecraft mc) {
        FrameCpuBracket.record(false);
        TerrainGpuTimer.record(false);
        TerrainGpuTimer.enable(false);
        restoreSwitch();
        removeStands(mc);
        if (mc.level != null) {
            mc.level.removeEntity(HELD_ID, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Each file is appended only when it has rows, so an aborted run writes just what it measured.
     */
    private static void writeCsv() {
        if (!ROWS.isEmpty()) {
            ScenarioKit.appendCsv(PROBE, "dynlight-" + ScenarioKit.RD, CSV_HEADER, ROWS);
        }
        if (!PAIR_ROWS.isEmpty()) {
            ScenarioKit.appendCsv(PROBE, "dynlight-pair", PAIR_HEADER, PAIR_ROWS);
        }
    }

    /**
     * Takes the median of each mean column across rounds for LIT minus DARK, in µs; OFF rows are
     * never used. Example: a lit CPU median of 412.0 and a dark one of 250.0 give 162 µs, or 0.162
     * ms, which passes. A missing translucent value counts as 0 and a missing GPU total passes the
     * GPU part, but a NaN CPU value fails the comparison and gives FAIL.
     */
    private static void verdict() {
        double cpu = median(Mode.LIT, 13) - median(Mode.DARK, 13);
        double gpuOpaque = median(Mode.LIT, 17) - median(Mode.DARK, 17);
        double gpuTranslucent = median(Mode.LIT, 20) - median(Mode.DARK, 20);
        double gpu = gpuOpaque + (Double.isFinite(gpuTranslucent) ? gpuTranslucent : 0);
        boolean pass = cpu / 1e3 <= CPU_LIMIT_MS && (!Double.isFinite(gpu) || gpu / 1e3 <= GPU_LIMIT_MS);
        LOGGER.info(String.format(java.util.Locale.ROOT,
            "%s verdict: %s - lit less dark, per frame: CPU %+.1f us (limit %.0f), GPU terrain %+.1f us (limit %.0f)%s",
            PROBE, pass ? "PASS" : "FAIL", cpu, 300.0, gpu, 300.0,
            Double.isFinite(gpu) ? "" : "; no GPU timestamps"));
    }

    /** Median of one CSV column over all rows of one mode. */
    private static double median(Mode mode, int column) {
        // Matches the lower-case mode name written into column 4.
        String name = mode.name().toLowerCase(java.util.Locale.ROOT);
        List<Double> values = new ArrayList<>();
        for (String row : ROWS) {
            String[] cells = row.split(",");
            // Rows too short for the column, of another mode, or with an empty cell are skipped.
            if (cells.length > column && cells[4].equals(name) && !cells[column].isEmpty()) {
                try {
                    values.add(Double.parseDouble(cells[column]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (values.isEmpty()) {
            return Double.NaN;
        }
        values.sort(Double::compare);
        int mid = values.size() / 2;
        // With an even count, the two middle values are averaged: 1, 2, 3, 4 gives 2.5.
        return values.size() % 2 == 1 ? values.get(mid) : (values.get(mid - 1) + values.get(mid)) / 2.0;
    }

    /**
     * The busy flag is set before posting, so the very next client tick already waits. finally
     * clears it even when the task throws, and the error is then reported by tick().
     */
    private static void onServer(MinecraftServer server, Runnable work) {
        serverBusy = true;
        server.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                LOGGER.error("{} server step failed", PROBE, t);
                serverError = t.toString();
            } finally {
                serverBusy = false;
            }
        });
    }

    /**
     * Unparseable text gives the fallback.
     */
    private static double doubleProperty(String key, double fallback) {
        try {
            return Double.parseDouble(System.getProperty(key, Double.toString(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
