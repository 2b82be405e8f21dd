/*
 * Runs an automated lighting screenshot suite: a capture hook starts it, a server-thread step
 * freezes time, weather, mobs and random ticks and creates the probe worlds, and the resulting
 * scene list is walked by a phase machine driven from the client tick. For each scene, the server
 * runs the scene's builder, discards non-player entities, sets the time and teleports the player.
 * The client then waits for arrival, waits for the view to settle, shoots and records a CSV row.
 * Server work goes through onServer, whose serverBusy and serverError flags make the tick wait or
 * abort. Per-scene state lives in static fields that are shared with a per-frame handler that
 * re-poses the camera. Rows are appended to a CSV when all scenes finish or when the watchdog
 * aborts.
 */
package com.melnevex.portals.client.probe;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.dev.probe.scenario.ScenarioKit;
import com.melnevex.core.client.dev.probe.scenario.ViewSettle;
import com.melnevex.core.light.MelneVexLight;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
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
 * The hhl scene suite.
 *
 * <p>Shoots a day and a night view over the arrival point of each planet
 * world, plus interior scenes: a room with glowstone, a torch, a shroomlight,
 * a window and a skylight (at night, at noon, and with lights removed), and
 * underground caverns.
 *
 * <p>What is measured is the settle time: nanoTime between arriving at the
 * scene and the view counting as settled ({@link ViewSettle}).  One CSV row per
 * scene is appended to hhl-scenes.  Only runs when the hhl_scenes probe is
 * wanted.  Knobs: -Dhardhoof.light, -Dhardhoof.probe.hhl.tall=false,
 * -Dhardhoof.probe.hhl.rd=8.
 */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class HhlSceneProbe {

    /**
     * Used both to ask ScenarioKit whether this suite is wanted and as the key the capture hook is
     * registered under.
     */
    public static final String NAME = "hhl_scenes";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Tag that prefixes every log line and names this probe to the watchdog and the CSV writer.
     */
    private static final String PROBE = "HHLSCENES";

    /** Render distance the suite asks for. */
    private static final int RD = Integer.getInteger("melnevex.probe.hhl.rd", 8);

    /** Whether to also create and shoot the tall world (on by default). */
    private static final boolean TALL =
            !"false".equalsIgnoreCase(System.getProperty("melnevex.probe.hhl.tall", "true"));

    /** Seeds for the hills planet and the tall world. */
    private static final long GEN2_SEED = 1212697650L;
    private static final long TALL_SEED = 1212697651L;
    private static final long NOON = 6000L, MIDNIGHT = 18000L;

    /** Ticks the view must stay still before it counts as settled. */
    private static final int STABLE_TICKS = 60;
    /** Extra ticks after settling before capture. */
    private static final int AFTER_STILL_TICKS = 40;
    /** Hard timeout: if the view never settles, shoot anyway and log it. */
    private static final int SETTLE_TIMEOUT_TICKS = 1800;
    /** Arrival must complete within this, or the teleport never landed. */
    private static final int ARRIVE_TICKS = 600;
    /** Watchdog limits; setup creates the worlds and gets longer. */
    private static final long SETUP_LIMIT_MS = 300_000L;
    /**
     * Applies to every phase except SETUP; because next() resets phaseStart, it limits each phase
     * separately rather than a scene's whole run.
     */
    private static final long SCENE_LIMIT_MS = 180_000L;

    /**
     * Block flags used for the surface light grid and for the removals in hhl-room-removed; the
     * room and cave builders pass Block.UPDATE_CLIENTS instead.
     */
    private static final int PLACE = 3;

    /** @param before runs on the server thread before the teleport (null = nothing) */
    private record Scene(String name, ResourceKey<Level> dimension,
            double x, double y, double z, float yaw, float pitch,
            long dayTime, @Nullable Consumer<ServerLevel> before) {}

    /**
     * Declaration order matters: the frame handler poses the camera for ordinals ARRIVE through
     * SAVED, so a phase inserted inside that range would also be posed.
     */
    private enum Phase { IDLE, SETUP, PREPARE, ARRIVE, SETTLE, SHOOT, SAVED, FINISH, DONE }

    /**
     * Written by start, the client tick and the watchdog abort callback, and read by the per-frame
     * handler.
     */
    private static volatile Phase phase = Phase.IDLE;
    /**
     * Set on the calling thread before the work is queued and cleared in the server task's finally
     * block; the tick does nothing while it is set.
     */
    private static volatile boolean serverBusy;
    /**
     * Set by a failing server step or a missing server; nothing here resets it, so each later tick
     * aborts the run.
     */
    private static volatile @Nullable String serverError;
    /**
     * Filled by plan on the server thread; the SETUP branch reads it only after serverBusy has
     * cleared.
     */
    private static volatile @Nullable List<Scene> planned;
    /**
     * Either "hhl" or "vanilla", taken from the first probe world's server light engine; it stays
     * empty until plan has run.
     */
    private static volatile String serverEngine = "";

    private static final List<Scene> SCENES = new ArrayList<>();
    /**
     * Collects one CSV row per shot scene; it is written by finish, or by the abort callback if
     * the run stops early.
     */
    private static final List<String> ROWS = new ArrayList<>();
    private static final ViewSettle SETTLE = new ViewSettle();
    /**
     * Position in SCENES of the scene being worked on; SAVED advances it and the frame handler
     * bounds-checks it.
     */
    private static int index;
    /**
     * Counts client ticks since the last phase change. It increments before the serverBusy check,
     * so time spent waiting on a server step still counts toward ARRIVE_TICKS and
     * SETTLE_TIMEOUT_TICKS.
     */
    private static int ticks;
    /**
     * Counts ticks once the view is still or timed out; settleMs and settleTimedOut are fixed only
     * while it is still zero.
     */
    private static int afterStill;
    private static long phaseStart;
    private static long arrivedAt;
    private static long settleMs;
    private static boolean settleTimedOut;
    /**
     * Cleared before each shot and set by the shot's completion callback; the SAVED phase waits on
     * it.
     */
    private static volatile boolean saved;

    private HhlSceneProbe() {}

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        // When the suite is not wanted, no listener or capture hook is registered at all.
        if (!ScenarioKit.wanted(NAME)) return;
        event.enqueueWork(HhlSceneProbe::register);
    }

    private static void register() {
        // The whole phase machine advances once per client tick, after the game's own tick work.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        // Re-apply the scene's pose every frame while it is being shot
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> {
            // Covers ARRIVE, SETTLE, SHOOT and SAVED, so the scene's yaw and pitch are forced
            // every frame from the teleport until the screenshot is saved.
            if (phase.ordinal() >= Phase.ARRIVE.ordinal()
                    && phase.ordinal() <= Phase.SAVED.ordinal() && index < SCENES.size()) {
                Scene s = SCENES.get(index);
                ScenarioKit.pose(Minecraft.getInstance(), s.yaw(), s.pitch());
            }
        });
        // Keeps partial results: on abort, rows gathered so far are written. The phase check stops
        // a second write after finish has already set DONE.
        ProbeWatchdog.onAbort(reason -> {
            if (phase != Phase.IDLE && phase != Phase.DONE) {
                phase = Phase.DONE;
                writeCsv();
            }
        });
        // The capture hook only starts the suite; all later work happens from the tick listener.
        ScreenCapture.registerWhole(NAME, player -> { start(); return null; });
    }

    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // The suite drives the integrated server directly, so without one it ends at once in DONE
        // and the tick ignores it.
        if (server == null || mc.player == null) {
            LOGGER.error("{} needs a singleplayer world; nothing shot", PROBE);
            phase = Phase.DONE;
            return;
        }
        // Render distance comes from RD; clouds and particles are then reduced so they do not
        // disturb the settle check or the shot.
        ScenarioKit.prepareOptions(mc, RD);
        mc.options.cloudStatus().set(CloudStatus.OFF);
        mc.options.particles().set(ParticleStatus.MINIMAL);
        LOGGER.info("{} start: rd {}, tall {}, light engine asked for: {}",
                PROBE, RD, TALL, System.getProperty("melnevex.light", "(default)"));
        // Entering SETUP stamps phaseStart so the longer SETUP_LIMIT_MS covers world creation.
        phase = Phase.SETUP;
        phaseStart = System.nanoTime();
        UUID id = mc.player.getUUID();
        onServer(server, () -> {
            // Freeze time, weather and mobs so every view is stable
            ScenarioKit.commands(server, "gamerule advance_time false",
                    "gamerule advance_weather false", "gamerule spawn_mobs false",
                    "gamerule random_tick_speed 0", "weather clear");
            // Spectator mode lets the player be placed inside closed rooms and caverns; if the
            // player lookup returned null, the thrown error would surface through serverError.
            server.getPlayerList().getPlayer(id).setGameMode(GameType.SPECTATOR);
            planned = plan(server);
        });
    }

    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Renewed on every running tick; finish drops it to 1.
        ScreenCapture.hold(100);
        // Any open screen is closed so each shot shows the world view.
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        ticks++;
        String scene = index < SCENES.size() ? SCENES.get(index).name() : "";
        // The watchdog label combines phase and scene name, and the limit depends on whether world
        // creation is still under way.
        if (ProbeWatchdog.passed(PROBE, phase + " " + scene, phaseStart,
                phase == Phase.SETUP ? SETUP_LIMIT_MS : SCENE_LIMIT_MS)) return;
        String error = serverError;
        if (error != null) { ProbeWatchdog.abort(PROBE, "server step failed: " + error); return; }
        if (serverBusy) return; // a server step is mid-flight
        MinecraftServer server = mc.getSingleplayerServer();
        switch (phase) {
            // Runs once the plan step has finished: it copies the plan into the client-side list
            // and starts at the first scene.
            case SETUP -> {
                SCENES.clear();
                SCENES.addAll(planned);
                index = 0;
                LOGGER.info("{} {} scenes; server light engine {}", PROBE, SCENES.size(), serverEngine);
                next(Phase.PREPARE);
            }
            case PREPARE -> prepare(server, mc.player.getUUID());
            // Arrival means being in the scene's dimension within one block of its position
            // (squared distance under 1.0); 600 ticks is 30 seconds at 20 ticks per second.
            case ARRIVE -> {
                Scene s = SCENES.get(index);
                if (mc.level.dimension().equals(s.dimension())
                        && mc.player.distanceToSqr(s.x(), s.y(), s.z()) < 1.0) {
                    SETTLE.reset();
                    arrivedAt = System.nanoTime();
                    afterStill = 0;
                    next(Phase.SETTLE);
                } else if (ticks > ARRIVE_TICKS) {
                    ProbeWatchdog.abort(PROBE, "never arrived at " + s.name());
                }
            }
            case SETTLE -> {
                // Stays true or false per tick, so if the view moves again after settling,
                // afterStill stops advancing until it is still again or the 1800-tick timeout is
                // reached.
                boolean still = SETTLE.tick(mc, STABLE_TICKS);
                boolean timedOut = ticks >= SETTLE_TIMEOUT_TICKS;
                if (still || timedOut) {
                    if (afterStill == 0) {
                        settleTimedOut = !still;
                        // Measured from arrival, not from the teleport request. For example,
                        // settling 2.5e9 ns after arrival gives 2500 ms. On timeout the current
                        // time is used instead, so 1800 ticks gives roughly 90 s, and the warning
                        // reports ticks / 20 = 90.
                        settleMs = ((still ? SETTLE.settledAt() : System.nanoTime()) - arrivedAt) / 1_000_000;
                        if (settleTimedOut) LOGGER.warn(
                                "{} {} had not settled after {} s; shooting anyway",
                                PROBE, SCENES.get(index).name(), ticks / 20);
                    }
                    // The 40 extra ticks come after settling and are not counted in settleMs.
                    if (++afterStill >= AFTER_STILL_TICKS) next(Phase.SHOOT);
                }
            }
            case SHOOT -> shoot(mc);
            case SAVED -> {
                // Waits for the screenshot callback before moving on, so scenes are never shot out
                // of order.
                if (!saved) return;
                index++;
                next(index < SCENES.size() ? Phase.PREPARE : Phase.FINISH);
            }
            case FINISH -> finish(mc, server);
            default -> { }
        }
    }

    /**
     * Every phase change resets both the tick counter and the watchdog start time.
     */
    private static void next(Phase to) {
        phase = to;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    private static void prepare(MinecraftServer server, UUID id) {
        Scene s = SCENES.get(index);
        // The builder runs before the teleport, so blocks exist when the player arrives. Entities
        // are collected first and discarded after the loop rather than while iterating the level's
        // entity list.
        onServer(server, () -> {
            ServerLevel level = server.getLevel(s.dimension());
            if (s.before() != null) s.before().accept(level);
            // Discard every non-player entity so every shot is clean
            List<Entity> others = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Player)) others.add(entity);
            }
            others.forEach(Entity::discard);
            ScenarioKit.commands(server, "time set " + s.dayTime());
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            player.teleportTo(level, s.x(), s.y(), s.z(), Set.of(), s.yaw(), s.pitch(), true);
        });
        // The phase moves on immediately; the ARRIVE branch only runs once the queued server step
        // has cleared serverBusy.
        next(Phase.ARRIVE);
    }

    private static void shoot(Minecraft mc) {
        Scene s = SCENES.get(index);
        // Each shot records the client light engine label alongside the server's, taken from the
        // client level at shot time.
        String clientEngine = engine(mc.level.getLightEngine());
        // The row is recorded before the screenshot is written, so the loaded-chunk count reflects
        // the moment of the shot; its fields follow CSV_HEADER's order.
        ROWS.add(ScenarioKit.row(ScenarioKit.runId(), s.name(), s.name() + ".png",
                serverEngine, clientEngine, s.dimension().identifier(),
                s.x(), s.y(), s.z(), s.yaw(), s.pitch(), s.dayTime(),
                settleMs, settleTimedOut,
                mc.level.getChunkSource().getLoadedChunksCount(), RD));
        LOGGER.info("{} {}: settled in {} ms{}; light engine server {} client {}", PROBE, s.name(),
                settleMs, settleTimedOut ? " (TIMED OUT)" : "", serverEngine, clientEngine);
        saved = false;
        ScenarioKit.shoot(PROBE, s.name(), file -> saved = true);
        next(Phase.SAVED);
    }

    /**
     * The CSV is written and DONE set first. The player is then sent back above the overworld
     * spawn, centred on the block and eight below the build limit, if a server and player are
     * present.
     */
    private static void finish(Minecraft mc, @Nullable MinecraftServer server) {
        writeCsv();
        phase = Phase.DONE;
        LOGGER.info("{} done: {} scenes shot with light engine server {}",
                PROBE, ROWS.size(), serverEngine);
        if (server != null && mc.player != null) {
            UUID id = mc.player.getUUID();
            server.execute(() -> {
                ServerLevel overworld = server.overworld();
                BlockPos spawn = overworld.getRespawnData().pos();
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) player.teleportTo(overworld,
                        spawn.getX() + 0.5, overworld.getMaxY() - 8, spawn.getZ() + 0.5,
                        Set.of(), 0f, 0f, true);
            });
        }
        ScreenCapture.hold(1);
    }

    private static void writeCsv() {
        // An empty run writes nothing, which keeps the abort path from appending only a header.
        if (!ROWS.isEmpty()) ScenarioKit.appendCsv(PROBE, "hhl-scenes", CSV_HEADER, ROWS);
    }

    /** Label for the CSV: "hhl" if MelneVexLight drives the level's light engine, else "vanilla". */
    private static String engine(LevelLightEngine engine) {
        // Any non-null engine from MelneVexLight counts as "hhl".
        return MelneVexLight.engineOf(engine) != null ? "hhl" : "vanilla";
    }

    // ------------------------------------------------------------------ plan

    /** Creates the probe worlds and returns the scenes (server thread). */
    private static List<Scene> plan(MinecraftServer server) {
        // Runs inside the start step on the server thread. orElseThrow turns a failed world
        // creation into serverError. Scene order is: gen2 day and night, the three room scenes,
        // the cave, then the tall scenes.
        List<Scene> out = new ArrayList<>();

        ServerLevel gen2 = PlanetWorlds.create(server, "hhlprobe",
                new PlanetSettings(GEN2_SEED, 64, 64, PlanetSettings.Terrain.HILLS,
                        PlanetSettings.Climate.PLANET, 30, true, false)).orElseThrow();
        serverEngine = engine(gen2.getChunkSource().getLightEngine());

        surface(out, "hhl-gen2", gen2);

        // Interiors near the arrival point; each is built when its scene is prepared
        int[] arrival = PlanetWorlds.generator(gen2).orElseThrow()
                .model().arrival();
        // Only the first and third entries of the arrival triple are used, as x and z.
        int ax = arrival[0], az = arrival[2];
        int roomX = ax + 48, roomZ = az;
        // The room sits 30 above the surface but at least 12 below the build limit. For example, a
        // surface of 70 gives y 100, while a maxY of 95 caps it at 83.
        int roomY = Math.min(gen2.getMaxY() - 12,
                gen2.getHeight(Heightmap.Types.MOTION_BLOCKING, roomX, roomZ) + 30);
        BlockPos room = new BlockPos(roomX, roomY, roomZ);
        // Camera one block above the floor, 5.5 blocks north of the room centre
        double rcx = roomX + 0.5;
        // For a room centred at (148, 100, 0), the camera is at (148.5, 101, -5.5), inside the
        // 7-block half-width and facing +z toward the window wall.
        double rcy = roomY + 1;
        double rcz = roomZ - 5.5;
        // Only this first room scene builds the room; the next two rely on it having run earlier
        // in the same pass.
        out.add(new Scene("hhl-room", gen2.dimension(), rcx, rcy, rcz, 0f, 20f, MIDNIGHT,
                level -> buildRoom(level, room)));
        out.add(new Scene("hhl-room-day", gen2.dimension(), rcx, rcy, rcz, 0f, 20f, NOON, null));
        // Removes the two glowstones on the +z side and the torch, leaving the two glowstones at z
        // -6 and the shroomlight.
        out.add(new Scene("hhl-room-removed", gen2.dimension(), rcx, rcy, rcz, 0f, 20f, MIDNIGHT, level -> {
            level.setBlock(room.offset(6, 1, 6), Blocks.AIR.defaultBlockState(), PLACE);
            level.setBlock(room.offset(-6, 1, 6), Blocks.AIR.defaultBlockState(), PLACE);
            level.setBlock(room.offset(0, 1, 2), Blocks.AIR.defaultBlockState(), PLACE);
        }));

        // Cavern 40 blocks west of the arrival point, 28 below the surface
        int caveX = ax - 40, caveZ = az;
        // The cavern floor is 28 below the surface height, and the camera is one block above it,
        // 3.5 blocks north of centre inside the 5-block half-width.
        BlockPos cave = new BlockPos(caveX,
                gen2.getHeight(Heightmap.Types.MOTION_BLOCKING, caveX, caveZ) - 28, caveZ);
        out.add(new Scene("hhl-cave", gen2.dimension(),
                caveX + 0.5, cave.getY() + 1, caveZ - 3.5, 0f, 25f, MIDNIGHT,
                level -> buildCave(level, cave)));

        // Deep cavern about 700 blocks below the tall world's surface
        if (TALL) {
            ServerLevel tall = PlanetWorlds.create(server, "hhlprobetall",
                    PlanetSettings.tall(TALL_SEED, 128, PlanetSettings.Terrain.HILLS,
                            PlanetSettings.Climate.PLANET, 40)).orElseThrow();
            surface(out, "hhl-tall", tall);
            int[] tallArrival = PlanetWorlds.generator(tall).orElseThrow()
                    .model().arrival();
            int deepX = tallArrival[0] + 40, deepZ = tallArrival[2];
            // Aims 700 below the surface but no lower than 20 above the world bottom. For example,
            // a surface of 500 with minY 0 gives 500 - 700 = -200, which is clamped to 20.
            int deepY = Math.max(tall.getMinY() + 20,
                    tall.getHeight(Heightmap.Types.MOTION_BLOCKING, deepX, deepZ) - 700);
            BlockPos deep = new BlockPos(deepX, deepY, deepZ);
            out.add(new Scene("hhl-tall-deep", tall.dimension(),
                    deepX + 0.5, deepY + 1, deepZ - 3.5, 0f, 25f, MIDNIGHT,
                    level -> buildCave(level, deep)));
        }
        return out;
    }

    /** One day/night pair looking over the arrival point of a surface world. */
    private static void surface(List<Scene> out, String prefix, ServerLevel level) {
        // Each surface world contributes exactly two scenes, appended in day-then-night order.
        int[] arrival = PlanetWorlds.generator(level).orElseThrow()
                .model().arrival();
        int ax = arrival[0], az = arrival[2];
        // Taking the higher of the arrival column and the column 14 blocks north keeps the camera,
        // placed 14 above that, clear of the ground at its own position.
        int ground = Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING, ax, az),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, ax, az - 14));
        double x = ax + 0.5, y = ground + 14, z = az - 14 + 0.5;
        // A grid of glowstone and torches, placed for the day view and still there at night
        out.add(new Scene(prefix + "-day", level.dimension(), x, y, z, 0f, 50f, NOON, l -> {
            // The grid is 4 by 4: x runs ax-9 to ax+9 and z runs az-4 to az+14 in steps of 6.
            // Checkerboard parity gives 8 glowstone and 8 torches, each placed at the
            // WORLD_SURFACE height of its column.
            for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
                int lx = ax - 9 + 6 * i, lz = az - 4 + 6 * j;
                BlockPos at = new BlockPos(lx, l.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz), lz);
                l.setBlock(at, ((i + j) % 2 == 0 ? Blocks.GLOWSTONE : Blocks.TORCH)
                        .defaultBlockState(), PLACE);
            }
        }));
        // No builder here: the night view reuses the lights placed by the day scene just before
        // it.
        out.add(new Scene(prefix + "-night", level.dimension(), x, y, z, 0f, 50f, MIDNIGHT, null));
    }

    /** A 15x8x15 stone box with corner glowstone, a torch, a shroomlight, a far-wall window, a skylight and shaped blocks. */
    private static void buildRoom(ServerLevel level, BlockPos c) {
        // c is the floor centre; half 7 and height 7 give a 15-wide shell from y 0 to y 7, so the
        // ceiling is at offset 7.
        box(level, c, 7, 7, 7);
        for (int x : new int[] {-6, 6}) for (int z : new int[] {-6, 6}) {
            level.setBlock(c.offset(x, 1, z), Blocks.GLOWSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(c.offset(0, 1, 2), Blocks.TORCH.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(-3, 7, 3), Blocks.SHROOMLIGHT.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int x = -2; x <= 2; x++) for (int y = 2; y <= 4; y++) {
            // The 5-by-3 glass window replaces part of the +z wall at offset 7.
            level.setBlock(c.offset(x, y, 7), Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Ceiling skylight
        for (int x = 3; x <= 4; x++) for (int z = -3; z <= -2; z++) {
            // Opens a 2-by-2 hole in the ceiling layer.
            level.setBlock(c.offset(x, 7, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Shape detail so the lighting reads as form: a stair step, a slab, a fence post
        level.setBlock(c.offset(2, 1, 4), Blocks.OAK_STAIRS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(-2, 1, 4), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(0, 1, 5), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(0, 2, 5), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    private static void buildCave(ServerLevel level, BlockPos c) {
        // Half 5 and height 5 give an 11-wide shell with a floor at 0 and a ceiling at offset 5.
        box(level, c, 5, 5, 5);
        level.setBlock(c.offset(-4, 1, 4), Blocks.GLOWSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(4, 1, -1), Blocks.GLOWSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(c.offset(0, 1, 1), Blocks.TORCH.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A stone pillar that casts a shadow inside the cavern
        for (int y = 1; y <= 4; y++) {
            // The pillar spans offsets 1 to 4, just reaching the ceiling at 5.
            level.setBlock(c.offset(2, y, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** A closed stone shell filled with air. */
    private static void box(ServerLevel level, BlockPos c, int halfX, int height, int halfZ) {
        // Every block in the volume is overwritten, terrain included; the room takes 15 × 8 × 15 =
        // 1800 setBlock calls.
        for (int x = -halfX; x <= halfX; x++) for (int y = 0; y <= height; y++) for (int z = -halfZ; z <= halfZ; z++) {
            // A block is part of the shell if it lies on either x or z face, the floor or the
            // ceiling; everything inside becomes air.
            boolean shell = Math.abs(x) == halfX || Math.abs(z) == halfZ || y == 0 || y == height;
            level.setBlock(c.offset(x, y, z),
                    shell ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
    }

    private static void onServer(@Nullable MinecraftServer server, Runnable work) {
        // A missing server is reported through serverError instead of throwing, so the next tick
        // aborts the run.
        if (server == null) { serverError = "no integrated server"; return; }
        serverBusy = true;
        // Throwable is caught so that errors as well as exceptions land in serverError. The
        // finally block clears serverBusy even on failure, so the tick can reach the abort.
        server.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                LOGGER.error("{} server step failed", PROBE, t);
                serverError = String.valueOf(t);
            } finally {
                serverBusy = false;
            }
        });
    }

    /**
     * The 16 columns match, in order, the arguments shoot passes to ScenarioKit.row.
     */
    static final String CSV_HEADER = "run,scene,file,engine_server,engine_client,dimension,x,y,z,yaw,pitch,day_time,settle_ms,settle_timeout,client_chunks,rd";
}
