package com.melnevex.tech.machine.base;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.steam.FluidPipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One answer to "what does this machine touch", walked along the fluid-pipe
 * and data networks instead of face by face.
 *
 * <p>Each function returns every block entity in reach, each network walked
 * once; callers pick their own concern with {@link #any}.
 */
public final class Reach {

    private Reach() {
    }

    /**
     * Everything plugged into the fluid-pipe networks touching the given
     * positions.
     */
    public static List<BlockEntity> byPipe(ServerLevel level, BlockPos... at) {
        List<BlockEntity> out = new ArrayList<>();
        List<Grid> seen = new ArrayList<>();
        var grids = GridManager.of(level);
        for (BlockPos pos : at) {
            for (Direction d : Direction.values()) {
                Grid grid = grids.get(FluidPipes.FLUID_PIPES, pos.relative(d));
                // Each grid is walked once even when several positions or faces touch it.
                if (grid == null || seen.contains(grid)) continue;
                seen.add(grid);
                for (FluidPipes.Plug plug : FluidPipes.plugs(level, grid)) {
                    // Plugs that are one of the queried positions are skipped, so a machine never
                    // reaches itself.
                    add(level, plug.pos(), out, at);
                }
            }
        }
        return out;
    }

    /**
     * Everything a data cable reaches: direct neighbors themselves, and the
     * whole network behind them.
     */
    public static List<BlockEntity> byData(ServerLevel level, BlockPos... at) {
        List<BlockEntity> out = new ArrayList<>();
        List<Grid> seen = new ArrayList<>();
        for (BlockPos pos : at) {
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                // Direct neighbours are added even without a data grid, so an adjacent block
                // counts on its own.
                add(level, next, out, at);
                Grid grid = DataNetwork.at(level, next);
                if (grid == null || seen.contains(grid)) continue;
                seen.add(grid);
                for (DataNetwork.Plug plug : DataNetwork.plugs(level, grid)) {
                    add(level, plug.pos(), out, at);
                }
            }
        }
        return out;
    }

    /** True when any reached block entity is one of the given types. */
    @SafeVarargs
    public static boolean any(List<BlockEntity> found, Class<? extends BlockEntity>... types) {
        for (BlockEntity be : found) {
            for (Class<? extends BlockEntity> type : types) {
                if (type.isInstance(be)) return true;
            }
        }
        return false;
    }

    /**
     * Packs flags into an int, bit i set when flag i is true, so they fit a
     * synced data slot; the reader must use the same order.
     */
    public static int bits(boolean... done) {
        int out = 0;
        for (int i = 0; i < done.length; i++) {
            // Only 32 flags fit; the shift wraps past index 31, so flag 32 would land on bit 0
            // again.
            if (done[i]) out |= 1 << i;
        }
        return out;
    }

    private static void add(ServerLevel level, BlockPos pos, List<BlockEntity> out, BlockPos[] self) {
        // The starting positions themselves are never added to the result.
        for (BlockPos s : self) if (s.equals(pos)) return;
        // Unloaded positions are skipped so walking a network never loads chunks.
        if (!level.isLoaded(pos)) return;
        BlockEntity be = level.getBlockEntity(pos);
        // Duplicates are dropped, as one block entity may be reached through several grids or
        // faces.
        if (be != null && !out.contains(be)) out.add(be);
    }
}
