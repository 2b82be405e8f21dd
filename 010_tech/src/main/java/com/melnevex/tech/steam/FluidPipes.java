package com.melnevex.tech.steam;

import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The fluid-pipe networks: connected runs of {@link FluidPipeBlock}s, and the blocks plugged into
 * them (pumps, boilers, turbines, tanks, balance heads), which water and steam reach through.
 */
public final class FluidPipes {
    /** Fluid pipes joining their own kind. */
    public static final GridKind FLUID_PIPES = new GridKind("fluid_pipes",
            s -> s.getBlock() instanceof FluidPipeBlock, GridKind.JoinRule.ALWAYS, 1024);

    private FluidPipes() {}

    /** A plug into the network: the block next to a pipe, and the pipe-side face that reaches it. */
    public record Plug(BlockPos pos, Direction face) {}

    /** The network a pipe position belongs to, or null if that position is no fluid pipe. */
    public static @Nullable Grid at(ServerLevel level, BlockPos pos) {
        // Looked up in the fluid-pipe kind only, so item pipes or other grids at this position
        // give null.
        return GridManager.of(level).get(FLUID_PIPES, pos);
    }

    /** Every block plugged into the network, once per touching face, in the grid's order. */
    public static List<Plug> plugs(ServerLevel level, Grid grid) {
        List<Plug> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        LongIterator it = grid.nodes().iterator();
        while (it.hasNext()) {
            at.set(it.nextLong());
            BlockState pipe = level.getBlockState(at);
            // A node the grid lists that no longer holds a fluid pipe is skipped.
            if (!(pipe.getBlock() instanceof FluidPipeBlock)) continue;
            for (Direction d : Direction.values()) {
                if (pipe.getValue(FluidPipeBlock.SIDES.get(d)) == PipeSide.BLOCK) {
                    // The mutable cursor is copied with immutable() because it is reused for every
                    // node. The face is the plugged block's side that looks back at the pipe.
                    found.add(new Plug(at.relative(d).immutable(), d.getOpposite()));
                }
            }
        }
        // The returned list cannot be modified. A block touching the network through several pipes
        // appears once per touching face.
        return List.copyOf(found);
    }

    /** The plugs of every network touching {@code pos}, each network once. */
    public static List<Plug> around(ServerLevel level, BlockPos pos) {
        List<Plug> out = new ArrayList<>();
        List<Grid> seen = new ArrayList<>();
        for (Direction d : Direction.values()) {
            Grid grid = at(level, pos.relative(d));
            // A network touching pos on several sides is listed only once.
            if (grid == null || seen.contains(grid)) continue;
            seen.add(grid);
            // pos itself is left out, so a machine asking about its surroundings does not find
            // itself.
            for (Plug plug : plugs(level, grid)) if (!plug.pos().equals(pos)) out.add(plug);
        }
        return out;
    }
}
