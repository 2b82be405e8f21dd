/*
 * Starts the server side and, for each fixed id under the mod's namespace and under its plane and
 * light namespaces, checks that the launcher knows the game test and that the test's function id
 * is a key in the test-function registry.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The portal game tests (the mod's own, the plane's and the light's) registered from the start, each with its function. */
class PortalGameTestsLaunchTest {

    @Test
    void everyPortalGameTestIsRegisteredWithItsFunction() {
        Launcher launcher = Launcher.start(false);
        var functions = BuiltInRegistries.lookup(Registries.TEST_FUNCTION);
        // The ids are listed by hand, so a game test that is not named here goes unchecked.
        for (String test : List.of(
                "melnevex_portals:runtime_dimension_lifecycle", "melnevex_portals:planet_made_by_world_maker",
                "melnevex_portals_plane:inert_opening", "melnevex_portals_plane:updates_cross",
                "melnevex_portals_plane:redstone_crosses", "melnevex_portals_plane:comparator_reads_across",
                "melnevex_portals_plane:fluids_cross", "melnevex_portals_plane:containers_cross",
                "melnevex_portals_plane:explosions_cross", "melnevex_portals_plane:pistons_cross",
                "melnevex_portals_light:portal_light_through_light_access",
                "melnevex_portals_light:planet_light_crosses_the_seam")) {
            // get gives null for an unknown id, and the first assertion reports that before
            // instance.function() would throw.
            var instance = launcher.gameTests().get(Identifier.parse(test));
            assertTrue(instance != null, test + " is not registered");
            // The function id the instance points at must also be a key in the TEST_FUNCTION
            // registry looked up above.
            assertTrue(functions.containsKey(instance.function().identifier()), test + " has no function");
        }
    }
}
