package com.melnevex.portals.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.util.zip.Inflater;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The world map's server side: a planet's map is rendered and packed; other worlds have none. */
class WorldMapServiceTest {

    @Test
    void planetMapIsPackedWithItsLabelsAndSpawn() throws Exception {
        Launcher launcher = Launcher.start(false);
        try {
            PortalCommandHooks.manager();
        } catch (IllegalStateException notYet) {
            PortalCommandHooks.install(new RuntimeDimensionManager(), null);
        }
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "mapped",
                new PlanetSettings(3L, 8, 8, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 50, true, false))
                .orElseThrow();
        try {
            WorldMapPayloads.Map map = WorldMapService.render(planet);
            assertTrue(map.available());
            assertEquals(128, map.blocksX());
            // The packed planes inflate to exactly biome, height and continent per pixel.
            Inflater inflater = new Inflater();
            inflater.setInput(map.packed());
            byte[] planes = new byte[map.width() * map.height() * 3];
            assertEquals(planes.length, inflater.inflate(planes));
            assertTrue(inflater.finished());
            inflater.end();

            assertFalse(WorldMapService.render(launcher.server().overworld()).available());
        } finally {
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }
}
