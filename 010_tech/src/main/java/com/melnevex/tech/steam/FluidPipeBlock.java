package com.melnevex.tech.steam;

import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.ItemPipeBlock;
import com.melnevex.tech.logistics.PipeSide;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * One {@link #WIDTH} px fluid tube (water, steam) that connects to whatever it touches. Each face
 * is a {@link PipeSide}: no pipe or machine on that side means it stays
 * closed, so a lone pipe sits capped. The shape follows from those sides.
 *
 * <p>Sides are recomputed on place, on neighbour changes and on a one-tick
 * delayed self-check, and compared before writing, so nothing is written
 * unless adjacency changed.
 *
 * <p>Placing and breaking invalidates the grid model at this position.
 */
public final class FluidPipeBlock extends Block {
    /** The item pipe's sides, so both pipes draw the same shape. */
    public static final Map<Direction, EnumProperty<PipeSide>> SIDES = ItemPipeBlock.SIDES;

    /**
     * Uses the item pipe's side properties and shape, so both kinds of pipe draw alike.
     */
    public FluidPipeBlock(Properties properties) {
        super(properties);
        // All six sides start NONE, so a fresh pipe is capped until refreshed.
        BlockState state = stateDefinition.any();
        for (EnumProperty<PipeSide> p : SIDES.values()) {
            state = state.setValue(p, PipeSide.NONE);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        SIDES.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Sides resolve against neighbours already in the world; the scheduled tick in onPlace
        // catches any that were not ready yet.
        return refreshed(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ItemPipeBlock.shapeOf(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server) {
            // Placing invalidates the grid at once, so the network is rebuilt with this pipe in
            // it.
            GridManager.of(server).invalidate(pos);
            // Neighbour callbacks don't fire for the block being placed, so
            // schedule a one-tick self-check: by then the blocks around it
            // exist and the sides resolve.
            if (!state.is(oldState.getBlock())) server.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        // Refresh runs first so the super call sees the updated state.
        refresh(level, pos, state);
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled self-check from onPlace.
        refresh(level, pos, state);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Invalidated before neighbours are notified, so they do not read a stale grid.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    /** Recompute every side and write back only if some changed. */
    private static void refresh(Level level, BlockPos pos, BlockState state) {
        BlockState updated = refreshed(level, pos, state);
        // Block states are interned, so an identity comparison tells whether any side changed;
        // skipping unchanged writes keeps an update from triggering another round of neighbour
        // updates.
        if (updated != state) level.setBlock(pos, updated, Block.UPDATE_ALL);
    }

    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        BlockState updated = state;
        for (Direction d : Direction.values()) {
            // All six sides are recomputed each time, so a stale side cannot survive a refresh.
            updated = updated.setValue(SIDES.get(d), sideTo(level, pos, d));
        }
        return updated;
    }

    /** What to render on one face. Pipe > machine > empty, from the neighbour. */
    static PipeSide sideTo(Level level, BlockPos pos, Direction d) {
        BlockPos other = pos.relative(d);
        // Unloaded neighbours count as NONE, so no chunk load is forced; the side corrects itself
        // once the chunk loads and notifies.
        if (!level.isLoaded(other)) return PipeSide.NONE;
        BlockState there = level.getBlockState(other);
        // Pipes are checked before machines, so a pipe next to a pipe is always drawn as PIPE.
        if (there.getBlock() instanceof FluidPipeBlock) return PipeSide.PIPE;
        // Our own machines connect by block rather than by a capability lookup.
        if (there.getBlock() instanceof SteamMachineBlock) {
            return PipeSide.BLOCK;
        }
        // FLUID capability is resolved against the machine's own face.
        return level.getCapability(Capabilities.Fluid.BLOCK, other, d.getOpposite()) != null
                ? PipeSide.BLOCK : PipeSide.NONE;
    }
}
