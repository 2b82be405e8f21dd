package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.LazyDimensionData;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Which unloaded runtime dimensions come back at startup, with lazy startup on (the default). */
class LazyRestoreTest {

    @Test
    void onlyDimensionsWithAReasonAreRestored() {
        MinecraftServer server = Launcher.start(false).server();
        RuntimeDimensionManager manager = new RuntimeDimensionManager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Identifier quiet = Identifier.fromNamespaceAndPath("melnevex_portals", "quiet_" + data.catalog().peekOrdinal());
        Identifier unknown = Identifier.fromNamespaceAndPath("melnevex_portals", "unknown_" + data.catalog().peekOrdinal());
        manager.createAndRecord(server, new DimensionDefinition(quiet, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(1L), data.catalog().allocateOrdinal()));
        manager.createAndRecord(server, new DimensionDefinition(unknown, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(2L), data.catalog().allocateOrdinal()));
        try {
            // Both go to sleep; one was saved holding nothing, the other has no record at all.
            LazyDimensionData.get(server).levelSaved(quiet, false);
            assertTrue(manager.unload(server, quiet).isEmpty());
            assertTrue(manager.unload(server, unknown).isEmpty());
            assertTrue(manager.unload(server, unknown).orElseThrow().contains("not loaded"));

            assertEquals(1, manager.restoreAtStartup(server));
            assertNull(server.getLevel(RuntimeDimensionManager.levelKey(quiet)));
            assertNotNull(server.getLevel(RuntimeDimensionManager.levelKey(unknown)));
        } finally {
            manager.delete(server, quiet);
            manager.delete(server, unknown);
        }
    }
}
