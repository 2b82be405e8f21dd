/*
 * Runs a scripted wrap-seam test on the client as a tick-driven state machine, and only when
 * screen capture is enabled. The "seam_1_arrive" capture step builds a planet on the integrated
 * server, puts the player there flying in creative, and starts the run. After that, each client
 * tick advances the shared static phase and tick counter: wait for chunk loading to settle,
 * teleport near the edge, settle, then walk east. Around the large backward x jump that marks the
 * wrap crossing, it logs section metrics and saves screenshots, then stops sixty ticks later.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.mixin.wrap.WrapViewAreaAccess;
import com.melnevex.portals.wrap.WrapShift;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Dev probe: builds a planet, moves the player across its wrap edge, and logs render metrics
 * and takes screenshots around the crossing.
 */
final class PortalSeamProbe {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Phases run in declaration order; in IDLE and DONE the tick handler returns at once.
     */
    private enum Phase { IDLE, LOADING, APPROACH, SETTLING, WALKING, DONE }

    private static final int SIZE = 64;
    /**
     * Used only to place the arrival z at a third of it, about 341.3.
     */
    private static final int EDGE = 1024;

    private static Phase phase = Phase.IDLE;
    private static int ticks;
    private static int lastCount;
    /**
     * Consecutive ticks in which the loaded-chunk count stayed the same and was above 50.
     */
    private static int steady;
    /**
     * Stays at -1 until the walk sees the crossing; afterwards it holds the WALKING tick at which
     * the crossing happened.
     */
    private static int crossedAt = -1;
    private static double lastX;

    private PortalSeamProbe() {
    }

    static void register() {
        if (!ScreenCapture.ENABLED) return;
        /* The noshift property turns the wrap shift off for a comparison run. */
        if (Boolean.getBoolean("melnevex.seam.noshift")) {
            WrapShift.enabled = false;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        ScreenCapture.registerWhole("seam_1_arrive", player -> {
            arrive();
            return null;
        });
        // Registers 31 capture steps, seam_02_wait through seam_32_wait, that do nothing; single
        // digits get a leading zero.
        for (int i = 2; i <= 32; i++) {
            ScreenCapture.registerWhole("seam_" + (i < 10 ? "0" : "") + i + "_wait", player -> null);
        }
    }

    private static void arrive() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        UUID id = mc.player.getUUID();
        // The world creation and teleport are queued on the server thread, while the phase below
        // is set on the client right away, so LOADING can start before the planet exists.
        server.execute(() -> {
            PlanetSettings settings = new PlanetSettings(7L, 64, 64,
                    PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45, true, false);
            ServerLevel level = PlanetWorlds.create(server, "seamprobe", settings).orElseThrow();
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Arrives at x 944, z about 341.3, facing yaw -90, which points along +x, the
            // direction the walk later moves.
            player.teleportTo(level, 944, 150, EDGE / 3.0, Set.of(), -90.0F, 20.0F, true);
            LOGGER.info("SEAMPROBE planet {} made; shift {}", level.dimension().identifier(), WrapShift.enabled ? "on" : "off");
        });
        phase = Phase.LOADING;
        ticks = 0;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (phase == Phase.IDLE || phase == Phase.DONE || mc.player == null || mc.level == null) return;
        ticks++;
        LocalPlayer player = mc.player;
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        switch (phase) {
            case LOADING -> {
                int count = mc.level.getChunkSource().getLoadedChunksCount();
                // For example, a count of 120 on two ticks in a row adds one; LOADING ends after
                // 61 such ticks, or after 900 ticks in any case.
                steady = count == lastCount && count > 50 ? steady + 1 : 0;
                lastCount = count;
                if (steady > 60 || ticks > 900) {
                    LOGGER.info("SEAMPROBE loaded after {} ticks: {}", ticks, metrics(mc));
                    phase = Phase.APPROACH;
                    ticks = 0;
                }
            }
            case APPROACH -> {
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = player.getUUID();
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Moves the player to x 1012 and keeps the current y and z.
                    p.teleportTo(p.level(), 512 + 500, p.getY(), p.getZ(), Set.of(), -90.0F, 20.0F, true);
                });
                phase = Phase.SETTLING;
                ticks = 0;
            }
            case SETTLING -> {
                // Gives the new position 61 ticks to load before the walk starts.
                if (ticks > 60) {
                    LOGGER.info("SEAMPROBE at the edge: {}", metrics(mc));
                    lastX = player.getX();
                    phase = Phase.WALKING;
                    ticks = 0;
                }
            }
            case WALKING -> {
                double x = player.getX();
                /* A large backward jump in x is the wrap crossing. */
                if (crossedAt < 0 && x < lastX - 512) {
                    crossedAt = ticks;
                    LOGGER.info("SEAMPROBE crossed at tick {}: {}", ticks, metrics(mc));
                }
                if (crossedAt >= 0) {
                    int since = ticks - crossedAt;
                    // Saves screenshots one and three ticks after the crossing, named by whether
                    // the wrap shift was on.
                    if (since == 1 || since == 3) shoot(mc, "seam_crossed_" + (WrapShift.enabled ? "shift" : "noshift") + "_t" + since);
                    // Logs every tick for the first ten after the crossing, then every tenth tick.
                    if (since <= 10 || since % 10 == 0) LOGGER.info("SEAMPROBE +{} ticks: {}", since, metrics(mc));
                    if (since >= 60) {
                        phase = Phase.DONE;
                        return;
                    }
                } else {
                    LOGGER.info("SEAMPROBE before, tick {}: {}", ticks, metrics(mc));
                }
                /* Step half a block east each tick until shortly after the crossing. */
                if (crossedAt < 0 || ticks - crossedAt < 8) player.setPos(x + 0.5, player.getY(), player.getZ());
                player.setYRot(-90);
                lastX = player.getX();
            }
            default -> { }
        }
    }

    private static String metrics(Minecraft mc) {
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        int[] counts = new int[3]; // built, fading, rendered
        long now = Util.getMillis();
        ViewArea area = mc.levelRenderer.viewArea();
        if (area != null) {
            ((WrapViewAreaAccess) area).melnevex$sections().forEach(s -> {
                SectionMesh mesh = s.getSectionMesh();
                // Built counts sections with a compiled, non-empty mesh.
                if (mesh != CompiledSectionMesh.UNCOMPILED && mesh != CompiledSectionMesh.EMPTY) counts[0]++;
                // Fading also counts empty meshes, but only those whose visibility over a 1000 ms
                // window is still below 1.
                if (mesh != CompiledSectionMesh.UNCOMPILED && s.getVisibility(now, 1000L) < 1.0F) counts[1]++;
            });
        }
        counts[2] = mc.levelRenderer.visibleSections().size();
        return String.format(Locale.ROOT, "x=%.1f chunks=%d built=%d fading=%d drawn=%d",
                mc.player.getX(), chunks, counts[0], counts[1], counts[2]);
    }

    private static void shoot(Minecraft mc, String name) {
        Path dir = mc.gameDirectory.toPath().resolve("captures");
        // The callback writes captures/<name>.png, closes the image, and logs a save failure
        // instead of throwing it.
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            try (image) {
                Files.createDirectories(dir);
                image.writeToFile(dir.resolve(name + ".png"));
            } catch (Exception e) {
                LOGGER.error("SEAMPROBE could not save {}", name, e);
            }
        });
    }
}
