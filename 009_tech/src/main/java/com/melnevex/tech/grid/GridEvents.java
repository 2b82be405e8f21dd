package com.melnevex.tech.grid;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Keeps the grid cache honest on its own. A grid's neighbours can be loaded by
 * totally unrelated activity — a tunnel elsewhere finishing — without any
 * block's shape changing, and that is exactly the case no {@code onPlace}
 * would have caught. So loading and unloading a chunk is itself an observation
 * worth acting on.
 *
 * <p>The handler is deliberately cheap: one map lookup when a level has no
 * managers yet, and per chunk a handful of hash probes that find nothing when
 * no grid touches it.
 */
public final class GridEvents {

    /**
     * Registers the chunk load and unload handlers on the NeoForge bus, plus cache clearing when
     * the server stops.
     */
    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(GridEvents::chunkLoaded);
        bus.addListener(GridEvents::chunkUnloaded);
        // The static map holds GridManagers keyed weakly on their level; left
        // alone it would pin the dead server's worlds for the life of the JVM.
        bus.addListener((ServerStoppedEvent stopped) ->
                GridManager.clearAll());
    }

    /**
     * Client levels and levels with no manager are ignored, so a load never creates a cache.
     */
    private static void chunkLoaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            GridManager grids = GridManager.existing(level);
            if (grids != null) {
                grids.invalidateChunkAndNeighbours(event.getChunk().getPos());
            }
        }
    }

    /**
     * Unloading is handled the same way as loading: grids reaching into this chunk or its
     * neighbours can no longer trust their edges.
     */
    private static void chunkUnloaded(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            GridManager grids = GridManager.existing(level);
            if (grids != null) {
                grids.invalidateChunkAndNeighbours(event.getChunk().getPos());
            }
        }
    }

    private GridEvents() {}
}
