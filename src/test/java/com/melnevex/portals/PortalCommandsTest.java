/*
 * Runs /hardhoofportals as text through one launcher, started once in @BeforeAll and shared by
 * every test in the class. Replies are plain strings: tests check their prefixes or substrings and
 * pull new dimension ids out with the ID pattern. Each test that makes a world deletes it. Tests
 * that move the player put it back at 0, 64, 0 in the overworld, because the next test reuses the
 * same server and player.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.portal.PortalEndpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's /hardhoofportals commands, run as the launcher's player. */
class PortalCommandsTest {

    /**
     * Matches a namespaced id whose path uses only lowercase letters, digits and underscores.
     */
    private static final Pattern ID = Pattern.compile("melnevex_portals:[a-z0-9_]+");
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(false);
    }

    /**
     * The whole reply is the failure message, so an error reply with no id shows up as the reason
     * the test failed.
     */
    private static Identifier firstId(String reply) {
        Matcher m = ID.matcher(reply);
        assertTrue(m.find(), reply);
        return Identifier.parse(m.group());
    }

    @Test
    void planetIsMadeListedAndDeleted() {
        String made = launcher.run("hardhoofportals planet moon 4 hills cold 40");
        Identifier id = firstId(made);
        // A planet made by the command must be 384 blocks high.
        assertEquals(384, launcher.server().getLevel(RuntimeDimensionManager.levelKey(id)).getHeight(), made);
        assertTrue(launcher.run("hardhoofportals list").contains(id.toString()));

        // Deleting twice: the first reply starts with Deleted and the level is gone, and the
        // second says the id is not in the catalog.
        assertTrue(launcher.run("hardhoofportals delete " + id).startsWith("Deleted"));
        assertNull(launcher.server().getLevel(RuntimeDimensionManager.levelKey(id)));
        assertTrue(launcher.run("hardhoofportals delete " + id).contains("not in the catalog"));
    }

    @Test
    void tallPlanetIsMadeWithTheTallDimensionType() {
        // Made as the tall-world probes make it; the command's planets are classic, 384 rows high.
        ServerLevel tall = PlanetWorlds.create(launcher.server(), "deep", PlanetSettings.tall(7L, 4,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70)).orElseThrow();
        try {
            assertEquals(-1536, tall.getMinY());
            assertEquals(3072, tall.getHeight());
        } finally {
            launcher.run("hardhoofportals delete " + tall.dimension().identifier());
        }
    }

    @Test
    void openLinksADoorwayAndBlocksDeletion() {
        Identifier world = firstId(launcher.run("hardhoofportals create annex void"));
        String opened = launcher.run("hardhoofportals open " + world);
        assertTrue(opened.startsWith("Opened"), opened);
        PortalWorldData data = launcher.server().getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The doorway opened last in the player's dimension is taken as the near end, and its
        // partner must lie in the new world.
        PortalEndpoint near = data.portals().in(launcher.player().level().dimension()).getLast();
        PortalEndpoint far = data.portals().partnerOf(near.id()).orElseThrow();
        assertEquals(world, far.dimension().identifier());

        // A world a doorway leads into is not deleted until the doorway is closed.
        assertTrue(launcher.run("hardhoofportals delete " + world).contains("referenced by"));
        // Closing the near end also removes its partner, and only then does deletion succeed.
        assertTrue(launcher.run("hardhoofportals close " + near.id()).startsWith("Closed"));
        assertFalse(data.portals().get(far.id()).isPresent());
        assertTrue(launcher.run("hardhoofportals delete " + world).startsWith("Deleted"));
    }

    @Test
    void goingIntoANewVoidWorldLandsOnAFloor() {
        Identifier world = firstId(launcher.run("hardhoofportals create drift void"));
        try {
            String went = launcher.run("hardhoofportals go " + world);
            assertTrue(went.startsWith("Went to"), went);
            // Arrival must leave a solid block under the player rather than air.
            assertFalse(launcher.player().level().getBlockState(launcher.player().blockPosition().below()).isAir());
        } finally {
            launcher.player().teleportTo(launcher.server().overworld(), 0, 64, 0, java.util.Set.of(), 0, 0, true);
            launcher.run("hardhoofportals delete " + world);
        }
    }

    @Test
    void unknownTerrainIsRefused() {
        // The unknown terrain is refused even though the remaining arguments are left out.
        assertTrue(launcher.run("hardhoofportals planet moon 4 craters").contains("Unknown terrain"));
    }

    @Test
    void idleRuntimeDimensionIsUnloadedAndBuiltAgainOnArrival() {
        Identifier world = firstId(launcher.run("hardhoofportals create sleeper void"));
        try {
            // The reply echoes the new timeout in ticks; finally sets it back to 0.
            assertTrue(launcher.run("hardhoofportals dims idle 20").contains("20 ticks"));
            // Nothing keeps the new world loaded: no players, no tickets, no doorway.
            launcher.tick(120);
            assertNull(launcher.server().getLevel(RuntimeDimensionManager.levelKey(world)));
            assertTrue(launcher.run("hardhoofportals dims").contains(world + " unloaded"));

            // Going there builds it again from the catalog.
            String went = launcher.run("hardhoofportals go " + world);
            assertTrue(went.startsWith("Went to"), went);
            assertNotNull(launcher.server().getLevel(RuntimeDimensionManager.levelKey(world)));
            assertEquals(world, launcher.player().level().dimension().identifier());
        } finally {
            launcher.run("hardhoofportals dims idle 0");
            launcher.player().teleportTo(launcher.server().overworld(), 0, 64, 0, java.util.Set.of(), 0, 0, true);
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
