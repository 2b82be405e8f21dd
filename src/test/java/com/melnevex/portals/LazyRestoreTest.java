/*
 * Exercises the manager that unloads runtime dimensions and brings them back. The first test makes
 * two void dimensions, unloads both, and expects restoreAtStartup to bring back only the one with
 * no saved record. The second test cuts the idle timeout to 20 ticks and lets a new dimension
 * unload. It then links a doorway into that dimension six blocks from the player and expects it to
 * load again. Both tests name their dimensions from the catalog's next ordinal and delete them in
 * finally.
 */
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
import com.melnevex.portals.dim.LazyDimensions;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrames;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Idle runtime dimensions go to sleep and come back: near a doorway, and at startup with a reason. */
class LazyRestoreTest {

    @Test
    void onlyDimensionsWithAReasonAreRestored() {
        MinecraftServer server = Launcher.start(false).server();
        // This test builds its own manager; the second test uses the one held by
        // PortalCommandHooks.
        RuntimeDimensionManager manager = new RuntimeDimensionManager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // peekOrdinal is read for both names before either allocateOrdinal call. Both ids
        // therefore carry the same number and differ only by prefix.
        Identifier quiet = Identifier.fromNamespaceAndPath("melnevex_portals", "quiet_" + data.catalog().peekOrdinal());
        Identifier unknown = Identifier.fromNamespaceAndPath("melnevex_portals", "unknown_" + data.catalog().peekOrdinal());
        manager.createAndRecord(server, new DimensionDefinition(quiet, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(1L), data.catalog().allocateOrdinal()));
        manager.createAndRecord(server, new DimensionDefinition(unknown, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(2L), data.catalog().allocateOrdinal()));
        try {
            // Both go to sleep; one was saved holding nothing, the other has no record at all.
            LazyDimensionData.get(server).levelSaved(quiet, false);
            // A successful unload returns an empty Optional. Unloading the same id again returns a
            // message containing "not loaded".
            assertTrue(manager.unload(server, quiet).isEmpty());
            assertTrue(manager.unload(server, unknown).isEmpty());
            assertTrue(manager.unload(server, unknown).orElseThrow().contains("not loaded"));

            // Exactly one dimension comes back: unknown, which has no record, is loaded, while
            // quiet stays absent.
            assertEquals(1, manager.restoreAtStartup(server));
            assertNull(server.getLevel(RuntimeDimensionManager.levelKey(quiet)));
            assertNotNull(server.getLevel(RuntimeDimensionManager.levelKey(unknown)));
        } finally {
            manager.delete(server, quiet);
            manager.delete(server, unknown);
        }
    }

    @Test
    void anIdleDimensionSleepsUntilADoorwayIntoItOpensNearAPlayer() {
        Launcher launcher = Launcher.start(false);
        MinecraftServer server = launcher.server();
        RuntimeDimensionManager manager = PortalCommandHooks.manager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "idle_" + data.catalog().peekOrdinal());
        ServerLevel level = manager.createAndRecord(server, new DimensionDefinition(id, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(3L), data.catalog().allocateOrdinal())).orElseThrow();
        // The current timeout is saved so that finally can put it back, since LazyDimensions.get()
        // is shared with other tests.
        int timeout = LazyDimensions.get().idleTimeoutTicks();
        LazyDimensions.get().setIdleTimeoutTicks(20);
        BlockPos player = launcher.player().blockPosition();
        // here stands 6 blocks east of the player in the player's dimension, and there stands at
        // 0, 64, 0 in the new one. Both frames are 2 by 3 and face east.
        PortalEndpoint here = new PortalEndpoint(data.portals().allocateId(), launcher.player().level().dimension(),
                PortalFrames.uprightAt(player.relative(Direction.EAST, 6), Direction.EAST, 2.0, 3.0), Optional.empty(), true);
        PortalEndpoint there = new PortalEndpoint(data.portals().allocateId(), level.dimension(),
                PortalFrames.uprightAt(new BlockPos(0, 64, 0), Direction.EAST, 2.0, 3.0), Optional.empty(), true);
        try {
            // Eighty ticks is four times the 20-tick timeout, and no doorway exists yet to keep
            // the level loaded.
            launcher.tick(80);
            assertNull(server.getLevel(level.dimension()), "nothing keeps it loaded, yet it was not unloaded");

            // Both endpoints are stored and linked before ticking; then 20 ticks must be enough
            // for the level to be built.
            data.portals().put(here);
            data.portals().put(there);
            data.portals().link(here.id(), there.id());
            launcher.tick(20);
            assertNotNull(server.getLevel(level.dimension()), "a doorway into it is near a player, yet it was not built");
        } finally {
            LazyDimensions.get().setIdleTimeoutTicks(timeout);
            data.portals().remove(here.id());
            data.portals().remove(there.id());
            manager.delete(server, id);
        }
    }
}
