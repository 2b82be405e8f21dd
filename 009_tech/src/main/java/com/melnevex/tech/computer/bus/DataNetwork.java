package com.melnevex.tech.computer.bus;

import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The devices plugged into a datacable network.
 *
 * <p>The plug list is cached per grid and rebuilt once it is older than
 * {@link #REFRESH_TICKS}.
 */
public final class DataNetwork {

    /** A device reachable from the network, and the cable side feeding it. */
    public record Plug(BlockPos pos, Direction face) {}

    /**
     * builtAt is the game time of the scan, used for the age check against REFRESH_TICKS.
     */
    private record Plugs(List<Plug> list, long builtAt) {}

    /** The grid kind formed by data cables. */
    public static final GridKind DATA_CABLES =
            new GridKind("data_cables", DataNetwork::isCable, GridKind.JoinRule.ALWAYS, 256);

    /** Re-scan at least this often, catching device changes the grid will not report. */
    private static final int REFRESH_TICKS = 100;

    private static boolean isCable(BlockState s) {
        return s.getBlock() instanceof DataCableBlock;
    }

    /** Cached plug lists; weak keys let discarded grids be collected. */
    private static final Map<Grid, Plugs> CACHE = new WeakHashMap<>();

    private DataNetwork() {}

    /** The data cable grid at {@code machine}, if any. */
    public static @Nullable Grid at(ServerLevel level, BlockPos machine) {
        return GridManager.of(level).get(DATA_CABLES, machine);
    }

    public static List<Plug> plugs(ServerLevel level, Grid grid) {
        long now = level.getGameTime();
        Plugs cached = CACHE.get(grid);
        // A cached list younger than REFRESH_TICKS is reused; a list exactly 100 ticks old is
        // rebuilt.
        if (cached != null && now - cached.builtAt() < REFRESH_TICKS) return cached.list();

        List<Plug> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (LongIterator it = grid.nodes().iterator(); it.hasNext();) {
            // One mutable position is reused for every node; Plug takes a new position from
            // relative, so nothing keeps the mutable one.
            at.set(it.nextLong());
            BlockState cable = level.getBlockState(at);
            // Nodes whose block is no longer a cable are skipped rather than failing on the
            // missing SIDES properties.
            if (!(cable.getBlock() instanceof DataCableBlock)) continue;

            for (Direction d : Direction.values()) {
                if (cable.getValue(DataCableBlock.SIDES.get(d)) != PipeSide.BLOCK) continue;
                // The plug stores the device's own face, opposite the cable side, for the sided
                // capability lookup.
                found.add(new Plug(at.relative(d), d.getOpposite()));
            }
        }
        // An immutable copy is cached so callers cannot change the shared list.
        List<Plug> list = List.copyOf(found);
        CACHE.put(grid, new Plugs(list, now));
        return list;
    }

    /**
     * Every distinct Device plugged into the grid, in discovery order, resolved
     * fresh through the capability on each call.
     */
    public static List<Device> devices(ServerLevel level, Grid grid) {
        List<Device> out = new ArrayList<>();
        for (Plug plug : plugs(level, grid)) {
            // An unloaded device position is skipped so chunks are not loaded.
            if (!level.isLoaded(plug.pos())) continue;
            Device d = level.getCapability(DeviceCapabilities.DEVICE, plug.pos(), plug.face());
            // One device reached through several cables or faces is listed only once; equality
            // decides what counts as the same device.
            if (d != null && !out.contains(d)) out.add(d);
        }
        return out;
    }
}
