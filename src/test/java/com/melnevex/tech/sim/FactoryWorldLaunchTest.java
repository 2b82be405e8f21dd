/*
 * One tick after the start, the server must already have a factory world. The test builds a
 * verifying site and a REFERENCE twin on the same catalog, each with generator 7 holding 3 coal.
 * Only the site is added to the model, under the overworld. After 2000 server ticks the twin is
 * advanced to the site's time and the two generator states must match. Last, the model is
 * round-tripped through bytes and the reloaded site's hash checked.
 */
package com.melnevex.tech.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.sim.world.FactoryWorld;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The factory model the server keeps: opened and advanced by FactoryEvents, saved with the world. */
class FactoryWorldLaunchTest {

    @Test
    void aSiteAdvancesWithTheServerAsItsTickByTickTwinAndSavesWhole() {
        Launcher launcher = Launcher.start(false);
        // A single tick is enough for FactoryEvents to open the world that current then finds.
        launcher.tick(1);
        FactoryWorld world = FactoryWorld.current(launcher.server());
        assertNotNull(world, "FactoryEvents did not open the factory world");
        Catalog catalog = world.model().catalog();
        Site site = new Site(world.model().newId(), catalog, new WireNet(), world.now());
        // The twin is never added to the model, so it gets id 0 instead of one from newId.
        Site twin = new Site(0, catalog, new WireNet(), world.now(), Site.Mode.REFERENCE);
        site.verify = true;
        site.add(new Generator(7L).with("minecraft:coal", 3));
        twin.add(new Generator(7L).with("minecraft:coal", 3));
        world.model().add("minecraft:overworld", site);

        launcher.tick(2000);
        // Only the site was run by the server; the twin is brought to the site's clock here so the
        // two can be compared at the same time.
        twin.advance(site.now());
        Generator g = site.view(7L, Generator.class);
        assertTrue(g.storedWt() > 0 && g.count(Generator.FUEL) < 3, "the generator did not burn: " + g.storedWt());
        assertEquals(Site.state(twin.node(7L)), Site.state(g), "the event-run site left its tick-by-tick twin");

        // Rebuilds the whole model from its bytes with the same catalog, so an equal hash shows
        // the site survived saving.
        FactoryModel saved = FactoryModel.fromBytes(world.model().toBytes(), catalog);
        assertEquals(site.hash(), saved.site("minecraft:overworld", site.id()).hash());
    }
}
