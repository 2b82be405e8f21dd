/*
 * Dev probe that takes screenshots of five storm scenes, driven by a phase state machine that
 * advances on each client tick. A capture trigger calls start, which freezes time and mobs and
 * builds two flat planets on the server. After that, each scene goes through PREPARE (clear, spawn
 * the storm, teleport), ARRIVE, SETTLE, SHOOT and SAVED, then loops back or ends in DONE.
 * Server-side work runs through onServer, which signals the tick through the volatile serverBusy
 * and serverError flags. A render-frame listener keeps the scene's yaw and pitch in place from
 * arrival until the shot is saved.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.dev.probe.scenario.ScenarioKit;
import com.melnevex.core.client.dev.probe.scenario.ViewSettle;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Dev probe that shoots live weather scenes: it builds two flat planets, then for each of five
 * scenes spawns a storm, teleports the spectating player to the station and takes a screenshot
 * once the view has settled.
 */
public final class WeatherSceneProbe {
    public static final String NAME = "weather_scenes";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Prefix used on every log line and watchdog call from this probe.
     */
    private static final String PROBE = "WXSCENES";

    private static final int SETTLE_TICKS = 40;     // ticks the view must hold still before a shot
    private static final int STORM_TICKS = 160;     // ticks the storm grows before a shot
    private static final int ARRIVE_TICKS = 600;    // arrival patience, a hard failure after
    private static final long SETUP_LIMIT_MS = 300_000;  // budget for the setup, planets included
    private static final long SCENE_LIMIT_MS = 180_000;  // budget per scene phase
    /**
     * The station is block 200,200, which lies in chunk 12,12 (200 >> 4 = 12); prepare loads that
     * chunk before reading the height.
     */
    private static final int X = 200, Z = 200;           // station coordinates

    /**
     * stormDx moves the storm east along x from the station; yaw and pitch are used both by the
     * teleport and by the per-frame pose.
     */
    private record Scene(String name, String planet, String storm, int stormDx, float yaw, float pitch) {}

    private static final List<Scene> SCENES = List.of(
            // The storm sits 70 blocks east, seen from outside its edge.
            new Scene("weather-edge", "wxtemperate", "rain_band 48 100 3600", 70, -90f, 5f),
            new Scene("weather-drizzle", "wxtemperate", "rain_band 64 30 3600", 0, 0f, 5f),
            new Scene("weather-squall", "wxtemperate", "squall 64 100 3600", 0, 180f, 5f),
            new Scene("weather-blizzard", "wxfrozen", "snow_band 64 100 3600", 0, 0f, 5f),
            // Looking up into the falling snow.
            new Scene("weather-blizzard-up", "wxfrozen", "snow_band 64 100 3600", 0, 0f, -40f));

    /**
     * The declaration order matters: the render listener treats every phase from ARRIVE to SAVED
     * by ordinal as one where the view is held.
     */
    private enum Phase { IDLE, SETUP, PREPARE, ARRIVE, SETTLE, SHOOT, SAVED, DONE }

    /**
     * These flags are written outside the client tick (server thread, watchdog and shot callbacks)
     * and read inside it, hence volatile.
     */
    private static volatile Phase phase = Phase.IDLE;
    private static volatile boolean serverBusy;
    private static volatile boolean saved;
    private static volatile @Nullable String serverError;

    private static final List<ResourceKey<Level>> PLANETS = new ArrayList<>();
    private static final ViewSettle SETTLE = new ViewSettle();
    /**
     * index picks the current scene; ticks and phaseStart are reset by next and measure time spent
     * in the current phase.
     */
    private static int index;
    private static int ticks;
    private static long phaseStart;

    private WeatherSceneProbe() {}

    static void register() {
        // When the probe is not wanted, no listener is added and the phase stays IDLE for good.
        if (!ScenarioKit.wanted(NAME)) return;
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        // Hold the scene's view every frame from arrival until the shot is saved.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> {
            // The index bound stops the lookup once index has moved past the last scene.
            if (phase.ordinal() >= Phase.ARRIVE.ordinal() && phase.ordinal() <= Phase.SAVED.ordinal()
                    && index < SCENES.size()) {
                ScenarioKit.pose(Minecraft.getInstance(), SCENES.get(index).yaw(), SCENES.get(index).pitch());
            }
        });
        // Setting DONE makes tick return at once, so an aborted run stops advancing.
        ProbeWatchdog.onAbort(reason -> phase = Phase.DONE);
        // The capture trigger only starts the state machine; the shots themselves are taken later
        // from tick.
        ScreenCapture.registerWhole(NAME, player -> {
            start();
            return null;
        });
    }

    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            LOGGER.error("{} needs a singleplayer world; nothing shot", PROBE);
            phase = Phase.DONE;
            return;
        }
        ScenarioKit.prepareOptions(mc, 8);
        // Clouds are switched off for every shot.
        mc.options.cloudStatus().set(CloudStatus.OFF);
        UUID id = mc.player.getUUID();
        // SETUP is entered before the server work is posted, so the setup budget covers planet
        // creation, and serverBusy keeps tick waiting until it ends.
        next(Phase.SETUP);
        onServer(server, () -> {
            // Freeze time, mobs and natural storms.
            ScenarioKit.commands(server, "gamerule advance_time false", "gamerule spawn_mobs false",
                    "gamerule melnevex_environment:storm_frequency 0");
            server.getPlayerList().getPlayer(id).setGameMode(GameType.SPECTATOR);
            // The list is cleared so it only holds planets made during this run.
            PLANETS.clear();
            // Flat test planets, one temperate and one frozen.
            PLANETS.add(planet(server, "wxtemperate", "64 flat temperate 0"));
            PLANETS.add(planet(server, "wxfrozen", "32 flat frozen 0"));
        });
    }

    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ScreenCapture.hold(100);
        // Any open screen is closed each tick so it cannot cover a shot.
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        ticks++;
        String scene = index < SCENES.size() ? SCENES.get(index).name() : "";
        // SETUP gets the 300 s budget and every other phase gets 180 s, measured from phaseStart.
        if (ProbeWatchdog.passed(PROBE, phase + " " + scene, phaseStart,
                phase == Phase.SETUP ? SETUP_LIMIT_MS : SCENE_LIMIT_MS)) return;
        if (serverError != null) {
            ProbeWatchdog.abort(PROBE, "server step failed: " + serverError);
            return;
        }
        // While server work is still pending, the phase does not advance.
        if (serverBusy) return;
        var server = mc.getSingleplayerServer();
        switch (phase) {
            case SETUP -> {
                index = 0;
                next(Phase.PREPARE);
            }
            case PREPARE -> prepare(server, mc.player.getUUID());
            case ARRIVE -> {
                Scene s = SCENES.get(index);
                // Arrival means the dimension path starts with the planet name and the player is
                // within one block of the station centre on both axes; for example, x 200.5 gives
                // a difference of 0.
                if (mc.level.dimension().identifier().getPath().startsWith(s.planet())
                        && Math.abs(mc.player.getX() - X - 0.5) < 1 && Math.abs(mc.player.getZ() - Z - 0.5) < 1) {
                    SETTLE.reset();
                    next(Phase.SETTLE);
                } else if (ticks > ARRIVE_TICKS) {
                    ProbeWatchdog.abort(PROBE, "never arrived at " + s.name());
                }
            }
            case SETTLE -> {
                // Shoot once the view has settled and the storm has had its time to grow.
                boolean vieworder = SETTLE.tick(mc, SETTLE_TICKS);
                if (vieworder && ticks >= STORM_TICKS) next(Phase.SHOOT);
            }
            case SHOOT -> {
                // Cleared before shooting so SAVED waits for this shot's own callback.
                saved = false;
                ScenarioKit.shoot(PROBE, SCENES.get(index).name(), shot -> saved = true);
                LOGGER.info("{} {}", PROBE, SCENES.get(index).name());
                next(Phase.SAVED);
            }
            case SAVED -> {
                if (!saved) return;
                // The next scene starts again from PREPARE; after the fifth scene the run ends.
                if (++index < SCENES.size()) next(Phase.PREPARE);
                else {
                    phase = Phase.DONE;
                    LOGGER.info("{} done: {} scenes", PROBE, SCENES.size());
                    ScreenCapture.hold(1);
                }
            }
            default -> {}
        }
    }

    /**
     * Every phase change resets the tick count and the watchdog clock together.
     */
    private static void next(Phase to) {
        phase = to;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    /** Clear the station, spawn the scene's storm and teleport the player onto the station. */
    private static void prepare(@Nullable MinecraftServer server, UUID id) {
        // The scene is read on the client before posting; the server work uses this captured
        // value.
        Scene s = SCENES.get(index);
        onServer(server, () -> {
            ServerLevel level = null;
            // If several keys match the planet name, the last one in the list is used.
            for (ResourceKey<Level> key : PLANETS) {
                if (key.identifier().getPath().startsWith(s.planet())) level = server.getLevel(key);
            }
            if (level == null) throw new IllegalStateException("no planet " + s.planet());
            // Load the station's chunk before reading its height.
            level.getChunk(12, 12);
            // One above the top motion-blocking block, so the player stands on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, X, Z) + 1;
            String in = "execute in " + level.dimension().identifier() + " positioned ";
            String here = String.format(Locale.ROOT, "%d %d %d run ", X, y, Z);
            // The storm position is X + stormDx; for weather-edge that is 200 + 70 = 270.
            String there = String.format(Locale.ROOT, "%d %d %d run ", X + s.stormDx(), y, Z);
            ScenarioKit.commands(server,
                    // Weather runs only while the station is cleared and the storm spawned.
                    "gamerule advance_weather true",
                    in + here + "melnevex weather clear all",
                    in + there + "melnevex weather spawn " + s.storm(),
                    in + here + "time set noon",
                    "gamerule advance_weather false");
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The player is placed at the block centre with an empty relative-flag set, so all
            // coordinates are absolute.
            player.teleportTo(level, X + 0.5, (double) y, Z + 0.5, Set.of(), s.yaw(), s.pitch(), true);
        });
        // ARRIVE is set while the posted work is still pending; tick does not test arrival until
        // serverBusy clears.
        next(Phase.ARRIVE);
    }

    /** Create one planet with the planet command and return the key of the new level. */
    private static ResourceKey<Level> planet(MinecraftServer server, String name, String args) {
        // Keys are snapshotted before the command so the new level is found by comparing against
        // them, and the name prefix picks the one asked for.
        Set<ResourceKey<Level>> before = new HashSet<>(server.levelKeys());
        ScenarioKit.commands(server, "hardhoofportals planet " + name + " " + args);
        for (ServerLevel level : server.getAllLevels()) {
            if (!before.contains(level.dimension()) && level.dimension().identifier().getPath().startsWith(name)) {
                return level.dimension();
            }
        }
        // This is thrown on the server thread and caught by onServer, which turns it into
        // serverError, and the next tick aborts the run.
        throw new IllegalStateException("the planet command made no planet " + name
                + " (is Hard Hoof Portals loaded?)");
    }

    /**
     * A null server is recorded as an error without running the work; serverBusy is set before
     * posting and cleared in finally, even when the work throws.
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
