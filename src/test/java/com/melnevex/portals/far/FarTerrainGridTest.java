/*
 * Tests the far-terrain path from sampling to client upload. A `Grid` sampled from a planet model
 * must match the model's own ground and water at each point, for both a tall and a regular model.
 * A request sent by a player standing on a planet must come back as the same grid the server would
 * sample directly. When the client's finest grid moves, exactly two uploads follow. Malformed
 * requests and grids are refused, each player has a separate ask budget, and `FarDaylight` shifts
 * the time of day with distance east.
 */
package com.melnevex.portals.far;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.client.far.FarDaylight;
import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The far terrain grid the server samples and the client meshes. */
class FarTerrainGridTest {

    /**
     * Used only as a dimension id in requests and grids; no world is created under it.
     */
    private static final Identifier PLANET = Identifier.fromNamespaceAndPath("melnevex_portals", "planet");

    @Test
    void aGridCarriesEveryPointsGroundAndWater() {
        // One tall model and one regular one, so both branches of the `isTall` checks below are
        // exercised.
        for (PlanetModel model : new PlanetModel[] {
                new PlanetModel(PlanetSettings.tall(7L, 32, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 60)),
                new PlanetModel(new PlanetSettings(7L, 32, 32, PlanetSettings.Terrain.HILLS,
                        PlanetSettings.Climate.PLANET, 50, false, false))}) {
            // Judging by the loop below, the grid starts at x -256, z 64, with points 32 blocks
            // apart and 17 per side. Point (16, 16), for example, sits at x 256, z 576.
            FarTerrainService.Request request = new FarTerrainService.Request(PLANET, -256, 64, 32, 17);
            FarTerrainService.Grid grid = FarTerrainService.sample(model, request);
            boolean water = false;
            boolean land = false;
            for (int gz = 0; gz < 17; gz++) {
                for (int gx = 0; gx < 17; gx++) {
                    int x = -256 + gx * 32;
                    int z = 64 + gz * 32;
                    // Tall models report ground through `tallColumn`, the others through
                    // `column().height()`.
                    int ground = model.isTall() ? model.tallColumn(x, z).ground() : model.column(x, z).height();
                    boolean wet = model.isTall() ? model.tallColumn(x, z).water() : model.column(x, z).water();
                    assertEquals(ground, grid.ground(gx, gz));
                    assertEquals(wet, grid.water(gx, gz));
                    water |= grid.water(gx, gz);
                    land |= !grid.water(gx, gz);
                }
            }
            // A square of only land or only sea could not reveal water flags that are swapped or
            // shifted.
            assertTrue(water && land, "the sampled square holds land and sea");
        }
    }

    @Test
    void aPlayerOnAPlanetAsksForFarTerrainAndGetsItsGrid() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "faraway", new PlanetSettings(9L, 32, 32,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 50, false, false)).orElseThrow();
        try {
            // The request is sent while the player stands on the planet it names.
            player.teleportTo(planet, 8.5, 120, 8.5, Set.of(), 0, 0, true);
            FarTerrainService.Request request = new FarTerrainService.Request(planet.dimension().identifier(), -64, -64, 16, 9);
            // The client's own far terrain asks on its ticks; a fresh window keeps this ask within the player's budget.
            FarTerrainService.BUDGET.forget(player.getUUID());
            // Marks where the sent list ends, so only payloads sent after the request are
            // searched.
            int before = PacketDistributor.SENT.size();
            ClientPacketDistributor.sendToServer(request);
            // Snapshots the shared list before slicing it, then takes the first `Grid` sent after
            // the mark.
            FarTerrainService.Grid grid = List.copyOf(PacketDistributor.SENT).subList(before, PacketDistributor.SENT.size())
                    .stream().filter(FarTerrainService.Grid.class::isInstance).map(FarTerrainService.Grid.class::cast)
                    .findFirst().orElseThrow();
            PlanetModel model = PlanetWorlds.generator(planet).orElseThrow().model();
            // Compares the reply byte for byte with a direct sample of the planet's own generator
            // model.
            assertArrayEquals(FarTerrainService.sample(model, request).samples(), grid.samples());
        } finally {
            // Moves the player home before the planet is deleted.
            player.teleportTo(launcher.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }

    @Test
    void aFinerGridMovingOnRebuildsTheCoarserOneAroundIt() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel left = mc.level;
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "nested", new PlanetSettings(9L, 32, 32,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 50, false, false)).orElseThrow();
        try {
            player.teleportTo(planet, 8.5, 120, 8.5, Set.of(), 0, 0, true);
            // The client is pointed at a level of the planet's dimension, with its player at the
            // same spot as on the server.
            mc.level = new ClientLevel(planet.dimension());
            mc.player.setPos(8.5, 120, 8.5);
            FarTerrainService.BUDGET.forget(player.getUUID());
            // One tick builds the client's first grids; the upload count after it is the baseline.
            launcher.tick(1);
            int uploads = FarTerrainClient.status().uploads();
            // 128 blocks on, the finest grid moves; the next keeps its place but cuts its hole around the finest anew.
            mc.player.setPos(136.5, 120, 8.5);
            launcher.tick(1);
            // The move of 128 blocks, from x 8.5 to 136.5, costs exactly two uploads: the finest
            // grid, then the coarser one that cuts its hole again.
            assertEquals(uploads + 2, FarTerrainClient.status().uploads());
        } finally {
            mc.level = left;
            mc.player.setPos(0.5, 64, 0.5);
            player.teleportTo(launcher.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }

    @Test
    void malformedRequestsAndGridsAreRefused() {
        // A size of 65 at step 16 passes, but the same size at step 1 is refused, as is `MAX_SIZE
        // + 1` at step 16.
        assertTrue(new FarTerrainService.Request(PLANET, 0, 0, 16, 65).valid());
        assertFalse(new FarTerrainService.Request(PLANET, 0, 0, 16, FarTerrainService.MAX_SIZE + 1).valid());
        assertFalse(new FarTerrainService.Request(PLANET, 0, 0, 1, 65).valid());
        // A sample array whose length does not fit a size of 3 fails at construction.
        assertThrows(IllegalArgumentException.class,
                () -> new FarTerrainService.Grid(PLANET, 0, 0, 16, 3, new byte[5]));
    }

    @Test
    void aPlayerAskingTooFastIsRefusedUntilTheWindowTurns() {
        // Two asks per window of 1000 time units. Asks at 0 and 10 pass and the third, at 20,
        // fails. At 1000 the window has turned and asks pass again.
        FarTerrainService.Budget budget = new FarTerrainService.Budget(2, 1_000L);
        java.util.UUID player = java.util.UUID.randomUUID();
        assertTrue(budget.allow(player, 0L));
        assertTrue(budget.allow(player, 10L));
        assertFalse(budget.allow(player, 20L));
        assertTrue(budget.allow(java.util.UUID.randomUUID(), 20L), "each player has a budget of their own");
        assertTrue(budget.allow(player, 1_000L));
    }

    @Test
    void daylightRunsLaterEastAndWrapsAtTheDay() {
        // At position 100 the time is the given 23,900. At 500, 400 further east at 0.5 per unit,
        // it is 200 ticks later: 24,100, which wraps past the 24,000-tick day to 100.
        FarDaylight light = new FarDaylight(23_900.0F, 0.5F, 100.0);
        assertEquals(23_900.0F, light.tickAt(100.0), 1e-3);
        assertEquals(100.0F, light.tickAt(500.0), 1e-2);
        // Noon (6000) must be brighter than midnight (18000).
        assertTrue(FarDaylight.brightness(6000.0F) > FarDaylight.brightness(18_000.0F));
    }
}
