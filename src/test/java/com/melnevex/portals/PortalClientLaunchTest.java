package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.dim.RuntimeDimensionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** With --client, the server's forms of /hardhoofportals still run, and what they send reaches the client. */
class PortalClientLaunchTest {

    @Test
    void aPlanetMadeByCommandIsListedAndItsClockReachesTheClient() {
        Launcher launcher = Launcher.start(true);
        String made = launcher.run("/hardhoofportals planet dusk 4 hills cold 40");
        // The reply names the new dimension, and the first id in the mod's namespace is taken as
        // the planet's.
        Matcher m = Pattern.compile("melnevex_portals:[a-z0-9_]+").matcher(made);
        assertTrue(m.find(), made);
        Identifier id = Identifier.parse(m.group());
        try {
            assertTrue(launcher.run("/hardhoofportals list").contains(id.toString()));
            // The planet's load sent its clock to the player; the client's handler took it in.
            ServerLevel planet = launcher.server().getLevel(RuntimeDimensionManager.levelKey(id));
            assertNotNull(LocalTime.planet(planet));
            // A ClientLevel for the same key reads the client's table. Equal clocks show the
            // payload crossed over.
            assertEquals(LocalTime.planet(planet), LocalTime.planet(new ClientLevel(planet.dimension())));
        } finally {
            // The planet is deleted in finally, so a failed assertion still removes it.
            launcher.run("/hardhoofportals delete " + id);
        }
    }
}
