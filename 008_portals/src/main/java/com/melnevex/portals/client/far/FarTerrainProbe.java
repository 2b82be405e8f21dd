/*
 * Runs a scripted benchmark of the far terrain renderer in a singleplayer world, started through a
 * screen capture entry. A server-thread task freezes time, weather and mobs, makes or reuses two
 * planet worlds and picks camera views from their terrain. The client tick then moves each view
 * through the Phase sequence: teleport, wait for arrival, wait for chunks and the compile queue to
 * settle, wait for the far terrain, then time frames and take a screenshot, first with far
 * rendering on and then off. Static fields carry the run's state between the client tick, the
 * frame hook, server tasks (through volatile flags) and a watchdog thread. Rows collect in memory
 * and go to a CSV at the end or on abort.
 */
package com.melnevex.portals.client.far;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Measures far terrain over fixed views of two planet worlds: how long chunks and the far mesh take to
 * settle, the mesh figures, and frame times with the far rendering on and then off. Each view gets two
 * screenshots and one row in a CSV under {@code captures}.
 */
final class FarTerrainProbe {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Render distance under test. */
    private static final int RD =
            Integer.getInteger("melnevex.far.probe.rd", Integer.getInteger("melnevex.tall.probe.rd", 12));

    /** Appended to screenshot names and written as the run column of the CSV. */
    private static final String TAG = System.getProperty(
                    "melnevex.far.probe.tag", System.getProperty("melnevex.tall.probe.tag", ""))
            .trim();

    /** Seed of the tall probe planet. */
    private static final long TALL_SEED = 134_216_084_578_029L;

    /** Seed of the ordinary-height comparison planet. */
    private static final long BASE_SEED = 11L;

    /**
     * Length of each frame-time window, five seconds by System.nanoTime: one window with far
     * rendering on and one with it off.
     */
    private static final long MEASURE_NANOS = 5_000_000_000L;
    /**
     * Consecutive SETTLE ticks that must see an unchanged chunk count and an empty compile queue;
     * at 20 ticks a second this is two seconds.
     */
    private static final int STABLE_TICKS = 40;
    /**
     * Ticks spent in EASE or OFF before recording starts, so the frames just after far terrain
     * becomes ready or is switched off are not timed.
     */
    private static final int EASE_TICKS = 50;
    /**
     * Cap on SETTLE, 45 s at 20 ticks a second; past it the view goes on to FAR with a warning.
     */
    private static final int SETTLE_LIMIT_TICKS = 900;
    /**
     * Cap on FAR, 30 s; past it the view is measured even though the far terrain has not reported
     * settled.
     */
    private static final int FAR_LIMIT_TICKS = 600;
    /** Setup waits on the server to make or load both worlds. */
    private static final long SETUP_LIMIT_MS = 300_000L;
    /** Bound on one view, from its teleport to the last screenshot. */
    private static final long VIEW_LIMIT_MS = 150_000L;
    /** How long the client may go without ticking before the watchdog halts the process. */
    private static final long FROZEN_LIMIT_MS = 120_000L;

    /** Local times the views are taken at. */
    static final int NOON_TICK = 6_000;

    /**
     * Local tick of the dusk view; setLocalTime works modulo a 24000-tick day.
     */
    static final int DUSK_TICK = 11_300;

    /**
     * Each view steps through these constants in declaration order, and frame() and overLimit()
     * compare ordinals. Reordering them changes which phases hold the pose every frame (SETTLE
     * through SHOOT_OFF) and which fall under the per-view time limit (ARRIVE through SHOOT_OFF).
     */
    private enum Phase {
        IDLE,
        /**
         * Waits for the server-side setup task to publish the planned views or an error.
         */
        SETUP,
        /**
         * Queues the teleport once no server task is running.
         */
        TELEPORT,
        ARRIVE,
        /** Waits for the loaded chunk count and the section compile queue to hold still. */
        SETTLE,
        /**
         * Waits for the far terrain to report settled.
         */
        FAR,
        EASE,
        MEASURE_ON,
        SHOOT_ON,
        OFF,
        MEASURE_OFF,
        SHOOT_OFF,
        /**
         * Waits for the return to the overworld after the last view.
         */
        RETURN,
        /**
         * Both tick() and the watchdog do nothing in this phase, as in IDLE.
         */
        DONE
    }

    /**
     * One camera placement: a position in a dimension, the yaw and pitch pose() holds, and the
     * local time of day set before the teleport. Positions sit on block centres except the sea
     * height.
     */
    private record View(
            String name,
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            int localTick) {}

    /**
     * Volatile because the watchdog thread reads it alongside heartbeat.
     */
    private static volatile FarTerrainProbe.Phase phase = FarTerrainProbe.Phase.IDLE;
    /**
     * Written once by the setup task on the server thread, and read by the client tick only after
     * serverBusy has dropped.
     */
    private static volatile @Nullable List<FarTerrainProbe.View> planned;
    /**
     * Set by the setup task when it throws; SETUP checks it before anything else and aborts the
     * run.
     */
    private static volatile @Nullable String setupError;
    /** Set while a probe task runs on the server thread. */
    private static volatile boolean serverBusy;

    /** Time of the last client tick, read by the watchdog. */
    private static volatile long heartbeat;

    /**
     * Filled once from planned when SETUP ends; index selects the current entry.
     */
    private static final List<FarTerrainProbe.View> VIEWS = new ArrayList<>();
    /**
     * One CSV line per view that reached the end of MEASURE_OFF; kept so abort can still write
     * what was measured.
     */
    private static final List<String> ROWS = new ArrayList<>();

    /**
     * Only runs past the last view after next() has moved to RETURN, where current() is no longer
     * called.
     */
    private static int index;
    /**
     * Ticks since the last to(); the phases compare it to their limits, and it rises before the
     * switch, so the first tick of a phase sees 1.
     */
    private static int ticks;
    /**
     * Consecutive quiet ticks counted by settle().
     */
    private static int stable;
    /**
     * Previous tick's loaded chunk count, set to -1 on arrival so the first SETTLE tick can never
     * count as quiet.
     */
    private static int lastChunks;
    /**
     * Previous tick's compile queue size; -1 on arrival for the same reason.
     */
    private static int lastQueue;
    /**
     * System.nanoTime at the last to(); the measure phases time their five-second window from it.
     */
    private static long phaseStart;
    /** When the current view's teleport was sent. */
    private static long viewStart;

    /**
     * Start of SETUP, checked against SETUP_LIMIT_MS.
     */
    private static long setupStart;
    /**
     * row() derives settle_ms as settledAt minus arrivedAt and far_ready_ms as farAt minus
     * settledAt; for example, arrival at 1.0 s, settling at 3.5 s and far ready at 4.1 s give 2500
     * and 600.
     */
    private static long arrivedAt;
    private static long settledAt;
    private static long farAt;

    /**
     * Frame intervals in nanoseconds for the current window; at the 260 fps cap five seconds needs
     * about 1300 slots, and frame() drops any interval past the end.
     */
    private static final long[] FRAMES = new long[32768];
    /**
     * Resets to zero when each window starts.
     */
    private static int frameCount;
    /**
     * Updated on every frame even when not recording, so the first interval of a window is a real
     * gap between two frames.
     */
    private static long lastFrame;
    /**
     * True only during MEASURE_ON and MEASURE_OFF.
     */
    private static boolean recording;

    /**
     * Frames per second, median and 95th percentile milliseconds of the far-on window, held until
     * the off window ends so both sets go into one row.
     */
    private static double[] onStats = new double[3];
    /**
     * Far terrain figures taken at the end of the far-on window; next() clears it and row() falls
     * back to the live status when it is null.
     */
    private static FarTerrainClient.@Nullable Status onStatus;

    /** Camera local tick and ticks per block east, taken with the far rendering on. */
    private static float[] onLight = new float[2];

    /**
     * Every member is static; there are no instances.
     */
    private FarTerrainProbe() {}

    /**
     * Hooks in only when screen capture is enabled and the melnevex.capture.only property mentions
     * far; the capture entry starts the run, and the tick and frame listeners stay idle until
     * then.
     */
    static void register() {
        if (!ScreenCapture.ENABLED || !System.getProperty("melnevex.capture.only", "").contains("far")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Start event) -> frame());
        startWatchdog();
        ScreenCapture.registerWhole("far_terrain_probe", player -> {
            start();
            return null;
        });
    }

    /**
     * Requires an integrated server and a player; without them the run ends in DONE at once, with
     * nothing measured or written.
     */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            LOGGER.error("FARPROBE needs a singleplayer world; nothing measured");
            phase = FarTerrainProbe.Phase.DONE;
            return;
        }
        // Fixes the render distance, turns off vsync, caps frames at 260, limits throttling to a
        // minimized window and hides the HUD, so every view renders under the same settings.
        mc.options.renderDistance().set(RD);
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(260);
        mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        FarTerrainClient.setEnabled(true);

        LOGGER.info(
                "FARPROBE start: rd {} radius {} tag '{}'",
                RD,
                FarTerrainClient.RADIUS,
                TAG);
        // SETUP and serverBusy are set before the task is queued, so the next client tick waits on
        // it rather than reading a half-built plan.
        phase = FarTerrainProbe.Phase.SETUP;
        setupStart = System.nanoTime();
        serverBusy = true;
        UUID id = mc.player.getUUID();
        // Commands, game mode changes and world creation run inside the server thread's task
        // queue.
        server.execute(() -> {
            try {
                CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
                // Freezes time and weather and stops mob spawning so each view's scene and
                // lighting stay fixed while it is measured; each view later sets its own local
                // time.
                for (String command : List.of(
                        "gamerule advance_time false",
                        "gamerule advance_weather false",
                        "gamerule spawn_mobs false",
                        "weather clear",
                        "time set noon")) {
                    server.getCommands().performPrefixedCommand(source, command);
                }
                // Spectator mode lets the player hang in the air or sit inside terrain without
                // falling or colliding.
                server.getPlayerList().getPlayer(id).setGameMode(GameType.SPECTATOR);
                // The tall world and the ordinary-height world, each reused when planet() finds a
                // matching one.
                ServerLevel tall = planet(server, "tallprobe", true, PlanetSettings.tall(
                        TALL_SEED, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70));
                ServerLevel base = planet(
                        server,
                        "tallbase",
                        false,
                        new PlanetSettings(BASE_SEED, 256, 256, PlanetSettings.Terrain.HILLS,
                                PlanetSettings.Climate.PLANET, 45, true, false));
                // Four views from the tall world, dusk included, plus the base world's vista view:
                // five views in all.
                List<FarTerrainProbe.View> views = new ArrayList<>(views("tall", tall, true));
                // Only the first view of the base world.
                views.add(views("gen2", base, false).getFirst());
                // Assigned only once the whole list is built.
                planned = views;
            } catch (Throwable failure) {
                LOGGER.error("FARPROBE setup failed", failure);
                setupError = failure.toString();
            } finally {
                // Cleared in every case; SETUP takes planned only after this flag drops.
                serverBusy = false;
            }
        });
    }

    /**
     * The vista, summit and sea views of one world, all at noon, plus a dusk view from the summit when
     * asked for. The places come from the world's own terrain.
     */
    private static List<FarTerrainProbe.View> views(String prefix, ServerLevel level, boolean dusk) {
        // The world must carry a planet generator, or orElseThrow fails the setup.
        PlanetModel model = PlanetWorlds.generator(level).orElseThrow().model();
        FarProbeSpots s = FarProbeSpots.pick(model);
        LOGGER.info(
                "FARPROBE {} places: vista {} toward {} ({} blocks), summit {} toward {}, sea {}",
                prefix,
                s.vista(),
                s.target(),
                (int) Math.hypot(s.target().x() - s.vista().x(), s.target().z() - s.vista().z()),
                s.summit(),
                s.below(),
                s.sea());
        ResourceKey<Level> d = level.dimension();
        // Pitch from an eye three blocks above the vista ground to the target's ground, negated
        // because a negative pitch looks up, then clamped to at most 25 degrees up and never below
        // level. Example: target 97 blocks above the eye at 400 blocks away gives atan(97/400),
        // about 13.6, so pitch -13.6; a lower target clamps to 0.
        float up = Math.clamp(
                (float) -Math.toDegrees(Math.atan2(
                        s.target().ground() - (s.vista().ground() + 3.0),
                        Math.hypot(s.target().x() - s.vista().x(), s.target().z() - s.vista().z()))),
                -25.0F,
                0.0F);
        List<FarTerrainProbe.View> out = new ArrayList<>();
        // Vista view: block centre, three blocks over the ground, turned toward the target.
        out.add(new FarTerrainProbe.View(
                prefix + "_vista",
                d,
                s.vista().x() + 0.5,
                s.vista().ground() + 3,
                s.vista().z() + 0.5,
                yaw(
                        s.vista().x() + 0.5,
                        s.vista().z() + 0.5,
                        s.target().x(),
                        s.target().z()),
                up,
                NOON_TICK));
        // Summit view: same height rule, turned toward the lower spot with a 12 degree downward
        // pitch.
        out.add(new FarTerrainProbe.View(
                prefix + "_summit",
                d,
                s.summit().x() + 0.5,
                s.summit().ground() + 3,
                s.summit().z() + 0.5,
                yaw(
                        s.summit().x() + 0.5,
                        s.summit().z() + 0.5,
                        s.below().x(),
                        s.below().z()),
                12.0F,
                NOON_TICK));
        // A fixed height over the sea spot, looking steeply down.
        out.add(new FarTerrainProbe.View(
                prefix + "_sea",
                d,
                s.sea().x() + 0.5,
                70.0,
                s.sea().z() + 0.5,
                90.0F,
                55.0F,
                NOON_TICK));
        // Same summit spot at dusk; -90 is the yaw yaw() returns for a target due +x, and the sea
        // view's 90 faces due -x.
        if (dusk) {
            out.add(new FarTerrainProbe.View(
                    prefix + "_dusk",
                    d,
                    s.summit().x() + 0.5,
                    s.summit().ground() + 3,
                    s.summit().z() + 0.5,
                    -90.0F,
                    8.0F,
                    DUSK_TICK));
        }
        return out;
    }

    /**
     * atan2(dz, dx) is the angle from +x toward +z; subtracting 90 makes 0 face +z. Example:
     * target due +z gives 90 - 90 = 0, target due +x gives 0 - 90 = -90.
     */
    private static float yaw(double x0, double z0, double x1, double z1) {
        return (float) Math.toDegrees(Math.atan2(z1 - z0, x1 - x0)) - 90.0F;
    }

    /** Reuses a world of the same shape and kind from an earlier run when one exists. */
    private static ServerLevel planet(MinecraftServer server, String name, boolean tall, PlanetSettings settings) {
        // The portal dimension catalog stored with the save.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Scanned in creation order, so the oldest match is reused.
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            // Matches only dimensions with planet settings of the same tallness; anything without
            // planet settings is false.
            boolean kind = definition.generator().planet().map(p -> p.isTall() == tall).orElse(false);
            // The settings themselves are not compared, only tallness and the id prefix, such as
            // tallprobe_ versus tallbase_.
            if (kind && definition.id().getPath().startsWith(name + "_")) {
                // Loads the dimension when it is not loaded; an empty result throws into the setup
                // catch.
                return PortalCommandHooks.manager()
                        .ensureLoaded(server, definition)
                        .orElseThrow();
            }
        }
        // No match, so a new world is made from the given settings.
        return PlanetWorlds.create(server, name, settings).orElseThrow();
    }

    private static void tick() {
        // Stamped before any early return, so the watchdog sees the client ticking even while no
        // world is loaded.
        heartbeat = System.nanoTime();
        if (phase == FarTerrainProbe.Phase.IDLE || phase == FarTerrainProbe.Phase.DONE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // During a dimension change there is no level; nothing advances and ticks does not rise.
        if (mc.player == null || mc.level == null) {
            return;
        }
        ScreenCapture.hold(100);
        // Closes any open screen each tick so a menu never covers a screenshot or the timed
        // frames.
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        ticks++;
        // overLimit may abort, which stops the client, so the switch must not run afterwards.
        if (overLimit()) return;
        MinecraftServer server = mc.getSingleplayerServer();

        switch (phase) {
            case SETUP -> {
                if (setupError != null) {
                    abort(mc, "setup failed: " + setupError);
                } else if (!serverBusy && planned != null) {
                    // VIEWS is filled only here, once per run.
                    VIEWS.addAll(planned);
                    index = 0;
                    phase = FarTerrainProbe.Phase.TELEPORT;
                }
            }
            // Runs each tick until serverBusy is clear, then queues the move and leaves TELEPORT.
            case TELEPORT -> teleport(mc, server);
            case ARRIVE -> {
                // Arrived once in the view's dimension and within two blocks of its position.
                FarTerrainProbe.View v = current();
                if (mc.level.dimension().equals(v.dimension()) && mc.player.distanceToSqr(v.x(), v.y(), v.z()) < 4) {
                    arrivedAt = System.nanoTime();
                    stable = 0;
                    // The -1 values make settle() start its stability count from zero.
                    lastQueue = -1;
                    lastChunks = -1;
                    to(FarTerrainProbe.Phase.SETTLE);
                } else if (ticks > 600) {
                    LOGGER.error("FARPROBE {} never arrived; skipping", v.name());
                    next(mc);
                }
            }
            case SETTLE -> settle(mc);
            case FAR -> {
                pose(mc);
                // Waits for the far terrain to report settled, or gives up at the limit.
                if (FarTerrainClient.settled() || ticks > FAR_LIMIT_TICKS) {
                    if (!FarTerrainClient.settled()) {
                        LOGGER.warn("FARPROBE {}: far terrain not ready after {} s", current().name(), ticks / 20);
                    }
                    farAt = System.nanoTime();
                    to(FarTerrainProbe.Phase.EASE);
                }
            }
            case EASE -> {
                pose(mc);
                // After EASE_TICKS ticks the frame window opens and the phase moves to MEASURE_ON.
                if (ticks >= EASE_TICKS) startRecording(FarTerrainProbe.Phase.MEASURE_ON);
            }
            case MEASURE_ON -> {
                pose(mc);
                // Timed from phaseStart, which startRecording set through to().
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    onStats = frameStats();
                    // Taken now, while far rendering is still on and its counters cover only this
                    // window.
                    onStatus = FarTerrainClient.status();
                    // The camera's local tick and the ticks per block east, logged later with the
                    // row.
                    FarDaylight light = FarTerrainClient.daylight();
                    onLight = new float[] {light.cameraTick(), light.ticksPerBlock()};
                    to(FarTerrainProbe.Phase.SHOOT_ON);
                }
            }
            case SHOOT_ON -> {
                pose(mc);
                // ticks rises by one per tick, so the screenshot fires exactly once, on the fifth
                // tick of the phase.
                if (ticks == 5) shoot(mc, current().name() + "-on");
                if (ticks > 10) {
                    // Far rendering goes off before OFF, so OFF's wait and MEASURE_OFF both run
                    // with it disabled.
                    FarTerrainClient.setEnabled(false);
                    to(FarTerrainProbe.Phase.OFF);
                }
            }
            case OFF -> {
                pose(mc);
                if (ticks >= EASE_TICKS) startRecording(FarTerrainProbe.Phase.MEASURE_OFF);
            }
            case MEASURE_OFF -> {
                pose(mc);
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    double[] off = frameStats();
                    // The row joins onStats, onStatus and onLight from the on window with these
                    // off figures.
                    row(mc, off);
                    to(FarTerrainProbe.Phase.SHOOT_OFF);
                }
            }
            case SHOOT_OFF -> {
                pose(mc);
                if (ticks == 5) shoot(mc, current().name() + "-off");
                if (ticks > 10) {
                    // Far rendering is restored before the next view or the return.
                    FarTerrainClient.setEnabled(true);
                    next(mc);
                }
            }
            case RETURN -> {
                // Ends once the player is back in the overworld or after 200 ticks, about 10 s.
                if (mc.level.dimension().equals(Level.OVERWORLD) || ticks > 200) {
                    finish(mc);
                }
            }
            default -> {}
        }
    }

    private static FarTerrainProbe.View current() {
        return VIEWS.get(index);
    }

    /**
     * Each transition resets ticks and phaseStart, which every phase's waits rely on.
     */
    private static void to(FarTerrainProbe.Phase next) {
        phase = next;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    /**
     * Only one probe task runs on the server at a time; a busy server leaves the phase in
     * TELEPORT.
     */
    private static void teleport(Minecraft mc, MinecraftServer server) {
        if (serverBusy) return;
        FarTerrainProbe.View v = current();
        serverBusy = true;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SPECTATOR);
                ServerLevel level = server.getLevel(v.dimension());
                // The time is set before the teleport so the view arrives under its own local
                // time.
                setLocalTime(server, level, v.x(), v.localTick());
                // An empty relative set places the player at absolute coordinates with the view's
                // rotation.
                player.teleportTo(level, v.x(), v.y(), v.z(), Set.of(), v.yaw(), v.pitch(), true);
            } finally {
                serverBusy = false;
            }
        });
        LOGGER.info(
                "FARPROBE {}: teleporting to {} {} {} {} (yaw {} pitch {}) at local {}",
                v.name(),
                v.dimension().identifier(),
                fmt(v.x()),
                fmt(v.y()),
                fmt(v.z()),
                fmt(v.yaw()),
                fmt(v.pitch()),
                DayClock.hhmm(v.localTick()));
        // The per-view limit counts from here.
        viewStart = System.nanoTime();
        // Far terrain counters start fresh for each view.
        FarTerrainClient.resetCounters();
        // The server task may still be pending; ARRIVE waits on the player's real position.
        to(FarTerrainProbe.Phase.ARRIVE);
    }

    /** Moves the dimension's clock forward until the local time at {@code x} reads {@code localTick}. */
    private static void setLocalTime(MinecraftServer server, ServerLevel level, double x, int localTick) {
        // Dimensions without a default clock keep their time.
        level.dimensionType().defaultClock().ifPresent(clock -> {
            long now = server.clockManager().getInstance(clock).totalTicks();
            // Local time at x is the clock total plus a position offset, floored to whole ticks.
            long local = now + (long) Math.floor(LocalTime.offsetTicks(level, x));
            // Ticks to move forward, in 0 to 23999. Example: total 50000, offset -500 gives local
            // 49500; floorMod(6000 - 49500, 24000) is 4500, so the total becomes 54500 and the
            // local tick 54000, which is 6000 into a day.
            long ahead = Math.floorMod(localTick - local, 24000L);
            // The clock only moves forward, and not at all when it already reads the target.
            if (ahead != 0L) server.clockManager().setTotalTicks(clock, now + ahead);
        });
    }

    /** Counts ticks with the loaded chunk count unchanged and an empty compile queue. */
    private static void settle(Minecraft mc) {
        pose(mc);
        // Loaded chunk count on the client level.
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        // With no dispatcher the size is -1, which never counts as empty, so SETTLE can then end
        // only at its limit.
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        // A tick counts only when the chunk count matches the last tick and the queue is empty on
        // this tick and the last; anything else resets the count to zero.
        stable = chunks == lastChunks && queue == 0 && lastQueue == 0 ? stable + 1 : 0;
        lastChunks = chunks;
        lastQueue = queue;
        // Leaves on 40 quiet ticks or on the 900-tick cap, warning in the second case.
        if (stable >= STABLE_TICKS || ticks >= SETTLE_LIMIT_TICKS) {
            if (stable < STABLE_TICKS) {
                LOGGER.warn("FARPROBE {}: chunks still changing after {} s", current().name(), ticks / 20);
            }
            settledAt = System.nanoTime();
            stable = 0;
            to(FarTerrainProbe.Phase.FAR);
        }
    }

    private static void startRecording(FarTerrainProbe.Phase measure) {
        // Counters reset so the status taken at the end of the window covers only the window.
        FarTerrainClient.resetCounters();
        frameCount = 0;
        recording = true;
        to(measure);
    }

    /** Holds the player at the view's rotation with no motion. */
    private static void pose(Minecraft mc) {
        FarTerrainProbe.View v = current();
        LocalPlayer player = mc.player;
        // Both the current and previous rotations are set so interpolation between ticks shows no
        // turn.
        player.setYRot(v.yaw());
        player.setXRot(v.pitch());
        player.yRotO = v.yaw();
        player.xRotO = v.pitch();
        player.setYHeadRot(v.yaw());
        // Zero velocity keeps the camera from drifting between ticks.
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** Records frame times while measuring, and holds the pose every frame of a view. */
    private static void frame() {
        long now = System.nanoTime();
        // The very first frame has no previous time and is skipped; intervals past the array's end
        // are dropped.
        if (recording && lastFrame != 0L && frameCount < FRAMES.length) {
            FRAMES[frameCount++] = now - lastFrame;
        }
        lastFrame = now;
        Minecraft mc = Minecraft.getInstance();
        // Holds the pose on every rendered frame from SETTLE through SHOOT_OFF, not only on ticks.
        if (phase.ordinal() >= FarTerrainProbe.Phase.SETTLE.ordinal()
                && phase.ordinal() <= FarTerrainProbe.Phase.SHOOT_OFF.ordinal()
                && mc.player != null) {
            pose(mc);
        }
    }

    /**
     * Returns frames per second, median milliseconds and 95th percentile milliseconds; an empty
     * window gives three zeros.
     */
    private static double[] frameStats() {
        long[] sorted = Arrays.copyOf(FRAMES, frameCount);
        Arrays.sort(sorted);
        if (sorted.length == 0) {
            return new double[3];
        }
        long total = 0;
        for (long f : sorted) total += f;
        // Count over total seconds, so 1000 intervals summing to 5e9 ns give 200 fps. The median
        // is the upper middle for even counts (index 500 of 1000), and the 95th percentile index
        // is floor(0.95 * 999) = 949.
        return new double[] {
            sorted.length / (total / 1e9),
            sorted[sorted.length / 2] / 1e6,
            sorted[Math.min(sorted.length - 1, (int) Math.floor(0.95 * (sorted.length - 1)))] / 1e6
        };
    }

    private static void row(Minecraft mc, double[] offStats) {
        FarTerrainProbe.View v = current();
        // Falls back to the live status when onStatus is null.
        FarTerrainClient.Status s = onStatus != null ? onStatus : FarTerrainClient.status();
        // Nanosecond differences to whole milliseconds, truncated.
        long settleMs = (settledAt - arrivedAt) / 1_000_000;
        long farMs = (farAt - settledAt) / 1_000_000;

        // A zero ticks-per-block value is logged as one time of day over the whole view.
        LOGGER.info(String.format(
                Locale.ROOT,
                "FARPROBE %s light: camera at local tick %.1f, %.4f ticks a block east%s",
                v.name(),
                onLight[0],
                onLight[1],
                onLight[1] == 0.0F ? " (one time everywhere: the lightmap alone)" : ""));
        // Human-readable line with every figure; the CSV below holds the same values.
        LOGGER.info(String.format(
                Locale.ROOT,
                "FARPROBE %s rd=%d: settle %d ms, far terrain ready %d ms later; grid %dx%d of %d blocks, "
                        + "radius %d, %d levels %s; %d vertices, %d triangles (%d water), %d KB; "
                        + "built in %.1f ms, uploaded in %.2f ms (%d uploads); "
                        + "render thread per frame: prepare %.1f us, draw %.1f us over %d draws; "
                        + "%d chunks cover it; "
                        + "far on: fps %.0f p50 %.2f p95 %.2f ms; far off: fps %.0f p50 %.2f p95 %.2f ms",
                v.name(),
                RD,
                settleMs,
                farMs,
                s.gridWidth(),
                s.gridHeight(),
                s.cell(),
                s.radius(),
                s.levels(),
                Arrays.toString(s.levelCells()),
                s.vertices(),
                s.triangles(),
                s.waterTriangles(),
                s.meshBytes() >> 10,
                s.buildMs(),
                s.uploadMs(),
                s.uploads(),
                s.prepareUs(),
                s.drawUs(),
                s.draws(),
                s.coverChunks(),
                onStats[0],
                onStats[1],
                onStats[2],
                offStats[0],
                offStats[1],
                offStats[2]));
        // Column order must match the header in writeCsv. An empty tag writes run. fmt uses the
        // root locale, so decimals never contain a comma that would split a column.
        ROWS.add(String.join(
                ",",
                List.of(
                        TAG.isEmpty() ? "run" : TAG,
                        Integer.toString(RD),
                        v.name(),
                        fmt(v.x()),
                        fmt(v.y()),
                        fmt(v.z()),
                        Long.toString(settleMs),
                        Long.toString(farMs),
                        Integer.toString(s.gridWidth()),
                        Integer.toString(s.gridHeight()),
                        Integer.toString(s.cell()),
                        Integer.toString(s.radius()),
                        Integer.toString(s.levels()),
                        Integer.toString(s.vertices()),
                        Integer.toString(s.triangles()),
                        Integer.toString(s.waterTriangles()),
                        Long.toString(s.meshBytes()),
                        fmt(s.buildMs()),
                        fmt(s.uploadMs()),
                        fmt(s.prepareUs()),
                        fmt(s.drawUs()),
                        Long.toString(s.coverChunks()),
                        fmt(onStats[0]),
                        fmt(onStats[1]),
                        fmt(onStats[2]),
                        fmt(offStats[0]),
                        fmt(offStats[1]),
                        fmt(offStats[2]))));
    }

    /**
     * Advances to the next view, clearing the far-on status so it cannot leak into the next row.
     */
    private static void next(Minecraft mc) {
        index++;
        onStatus = null;
        if (index < VIEWS.size()) {
            to(FarTerrainProbe.Phase.TELEPORT);
            return;
        }
        // After the last view, the player is sent to the overworld respawn point, eight blocks
        // below the world's top, and RETURN waits for the arrival.
        MinecraftServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getRespawnData().pos();
            server.getPlayerList()
                    .getPlayer(id)
                    .teleportTo(
                            overworld,
                            spawn.getX() + 0.5,
                            overworld.getMaxY() - 8,
                            spawn.getZ() + 0.5,
                            Set.of(),
                            0.0F,
                            0.0F,
                            true);
        });
        to(FarTerrainProbe.Phase.RETURN);
    }

    /**
     * Writes the CSV once, ends the run and releases the capture hold down to one.
     */
    private static void finish(Minecraft mc) {
        writeCsv(mc);
        phase = FarTerrainProbe.Phase.DONE;
        LOGGER.info("FARPROBE done: {} views", VIEWS.size());
        ScreenCapture.hold(1);
    }

    /** Aborts setup or a view that runs past its limit, keeping the rows measured so far. */
    private static boolean overLimit() {
        long now = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        // SETUP may last at most 300 s.
        if (phase == FarTerrainProbe.Phase.SETUP && now - setupStart > SETUP_LIMIT_MS * 1_000_000L) {
            abort(mc, "setup passed " + SETUP_LIMIT_MS / 1000 + " s");
            return true;
        }
        // Covers ARRIVE through SHOOT_OFF, timed from the teleport; RETURN falls outside it.
        if (phase.ordinal() >= FarTerrainProbe.Phase.ARRIVE.ordinal()
                && phase.ordinal() <= FarTerrainProbe.Phase.SHOOT_OFF.ordinal()
                && now - viewStart > VIEW_LIMIT_MS * 1_000_000L) {
            abort(mc, "view " + current().name() + " passed " + VIEW_LIMIT_MS / 1000 + " s in phase " + phase);
            return true;
        }
        return false;
    }

    /**
     * Stops recording, restores far rendering, writes any finished rows, then stops the client.
     */
    private static void abort(Minecraft mc, String reason) {
        LOGGER.error("FARPROBE ABORT {}", reason);
        recording = false;
        phase = FarTerrainProbe.Phase.DONE;
        FarTerrainClient.setEnabled(true);
        if (!ROWS.isEmpty()) writeCsv(mc);
        mc.stop();
    }

    /**
     * Halts the process from a second thread when the client stops ticking mid-run, which
     * {@link #overLimit()} cannot notice because it only runs on a tick.
     */
    private static void startWatchdog() {
        Thread watchdog = new Thread(
                () -> {
                    // Checks every five seconds; an interrupt ends the thread.
                    while (true) {
                        try {
                            Thread.sleep(5_000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Each volatile is read once so both checks see the same values.
                        long beat = heartbeat;
                        FarTerrainProbe.Phase now = phase;
                        // No check before the first tick or outside a run.
                        if (beat == 0 || now == FarTerrainProbe.Phase.IDLE || now == FarTerrainProbe.Phase.DONE) {
                            continue;
                        }
                        // 120 s without a client tick.
                        if (System.nanoTime() - beat > FROZEN_LIMIT_MS * 1_000_000L) {
                            LOGGER.error("FARPROBE ABORT the client has not ticked for {} s; halting", 120L);
                            // halt ends the process at once with code 3, without running shutdown
                            // hooks.
                            Runtime.getRuntime().halt(3);
                        }
                    }
                },
                "Hard Hoof far probe watchdog");
        // As a daemon thread it does not keep the process alive on its own.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void writeCsv(Minecraft mc) {
        // One file per render distance, so runs at the same distance append to the same file.
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("farprobe-" + RD + ".csv");
        try {
            Files.createDirectories(file.getParent());
            // The header is written only when the file is new.
            if (!Files.exists(file)) {
                Files.writeString(
                        file,
                        "run,rd,view,x,y,z,settle_ms,far_ready_ms,grid_w,grid_h,cell,radius,levels,vertices,"
                                + "triangles,water_triangles,mesh_bytes,build_ms,upload_ms,"
                                + "prepare_us,draw_us,cover_chunks,"
                                + "on_fps,on_p50_ms,on_p95_ms,off_fps,off_p50_ms,off_p95_ms\n");
            }
            // Appends all rows at once, each ending in a newline.
            Files.writeString(file, String.join("\n", ROWS) + "\n", StandardOpenOption.APPEND);
            LOGGER.info("FARPROBE wrote {} rows to {}", ROWS.size(), file);
        } catch (IOException e) {
            // A write failure is logged and the run carries on.
            LOGGER.error("FARPROBE could not write {}", file, e);
        }
    }

    /**
     * Name is far, the render distance, the view with -on or -off, then the tag when one is set.
     */
    private static void shoot(Minecraft mc, String name) {
        Path file = mc.gameDirectory
                .toPath()
                .resolve("captures")
                .resolve("far-" + RD + "-" + name + (TAG.isEmpty() ? "" : "-" + TAG) + ".png");
        // The image comes back through a callback; try-with-resources closes it after the write.
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            try (NativeImage img = image) {
                Files.createDirectories(file.getParent());
                img.writeToFile(file);
            } catch (Exception e) {
                LOGGER.error("FARPROBE could not save {}", file, e);
            }
        });
    }

    /**
     * Two decimals with a dot in every locale.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
