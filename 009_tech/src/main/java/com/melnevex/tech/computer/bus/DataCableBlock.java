/*
 * Models a cable block whose blockstate holds one PipeSide value per direction, recomputed from
 * the neighbours by refreshed and sideTo. The state is computed on placement, again whenever a
 * neighbour changes, and once more on a tick scheduled one tick after the cable first appears;
 * refresh writes it back only when it differs. Placement and removal both invalidate the position
 * in the level's GridManager so the cable grid is rebuilt. The outline shape is looked up from 64
 * precomputed shapes, indexed by a bitmask of connected sides.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.rack.ConsoleBlock;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import java.util.EnumMap;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A datacable. Each of its six sides is {@link PipeSide#PIPE} (another cable),
 * {@link PipeSide#BLOCK} (a device - terminal, console, or anything exposing
 * the {@link DeviceCapabilities#DEVICE} capability) or {@link PipeSide#NONE}.
 *
 * <p>The sides are blockstate properties.
 */
public final class DataCableBlock extends Block {

    /** Per-side connection, named by direction. */
    public static final Map<Direction, EnumProperty<PipeSide>> SIDES = new EnumMap<>(Direction.class);

    static {
        // Static initializers run before any instance is built, so SIDES is already full when the
        // Block constructor calls createBlockStateDefinition.
        for (Direction d : Direction.values()) {
            SIDES.put(d, EnumProperty.create(d.getName(), PipeSide.class));
        }
    }

    /** The part sits in the middle of the cube and extends to each connected side. */
    private static final double MIN = 6, MAX = 10;

    private final int tier;

    public DataCableBlock(int tier, Properties props) {
        super(props);
        this.tier = tier;
        // By the time this runs, the super constructor has built the state definition from SIDES;
        // the default state starts with every side NONE.
        BlockState def = stateDefinition.any();
        for (EnumProperty<PipeSide> side : SIDES.values()) {
            def = def.setValue(side, PipeSide.NONE);
        }
        registerDefaultState(def);
    }

    /** The cable's tier. */
    public int tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        SIDES.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The neighbours are already inspected at placement, so a new cable connects without
        // waiting for a neighbour update.
        return refreshed(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each connected side sets the bit at its Direction ordinal. For example, UP (ordinal 1)
        // plus NORTH (ordinal 2) gives mask 0b110 = 6, which selects SHAPES[6].
        int mask = 0;
        for (Direction d : Direction.values()) {
            if (state.getValue(SIDES.get(d)).connected()) mask |= 1 << d.ordinal();
        }
        return SHAPES[mask];
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel sl) {
            GridManager.of(sl).invalidate(pos);
            // The tick is scheduled only when the block type changed. A setBlock from refresh
            // keeps the same block, so it does not schedule another tick and cannot start a loop.
            if (!state.is(oldState.getBlock())) sl.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        refresh(level, pos, state);
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This is the delayed second pass after placement. It picks up neighbours whose devices
        // were not yet resolvable when the cable was placed.
        refresh(level, pos, state);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The grid is invalidated before the removal reaches neighbours, so the network splits or
        // shrinks at this position.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    private static void refresh(Level level, BlockPos pos, BlockState state) {
        BlockState next = refreshed(level, pos, state);
        // Blockstates are shared canonical instances, so identity comparison detects "no change".
        // Skipping the set avoids UPDATE_ALL notifying neighbouring cables, which would otherwise
        // refresh each other endlessly.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_ALL);
    }

    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        BlockState result = state;
        for (Direction d : Direction.values()) {
            // Every side is overwritten, so the previous values of the state do not affect the
            // result.
            result = result.setValue(SIDES.get(d), sideTo(level, pos, d));
        }
        return result;
    }

    /** What does the neighbour on {@code d} make this cable become? */
    static PipeSide sideTo(Level level, BlockPos pos, Direction d) {
        BlockPos other = pos.relative(d);
        // A neighbour in an unloaded chunk reads as NONE and is never loaded just to be inspected.
        if (!level.isLoaded(other)) return PipeSide.NONE;

        BlockState there = level.getBlockState(other);
        // Any adjacent cable counts as PIPE; tiers are not compared.
        if (there.getBlock() instanceof DataCableBlock) return PipeSide.PIPE;

        // Terminals and consoles facing the cable do not connect on that side.
        if (there.getBlock() instanceof TerminalBlock) {
            // With the cable to the EAST (d = EAST), a terminal whose FACING is WEST points back
            // at the cable and gives NONE; any other facing gives BLOCK.
            return there.getValue(TerminalBlock.FACING) == d.getOpposite()
                    ? PipeSide.NONE : PipeSide.BLOCK;
        }
        if (there.getBlock() instanceof ConsoleBlock) {
            return there.getValue(ConsoleBlock.FACING) == d.getOpposite()
                    ? PipeSide.NONE : PipeSide.BLOCK;
        }

        // The capability is queried on the neighbour's face that touches this cable.
        Device device = level.getCapability(DeviceCapabilities.DEVICE, other, d.getOpposite());
        return device != null ? PipeSide.BLOCK : PipeSide.NONE;
    }

    // ---- shape -------------------------------------------------------------

    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        // All 64 combinations of six sides are built once, at class load.
        for (int mask = 0; mask < 64; mask++) SHAPES[mask] = shape(mask);
    }

    private static VoxelShape shape(int mask) {
        // The core runs from 6 to 10 on the 16-pixel block scale, which makes it 4 pixels wide,
        // matching WIDTH.
        VoxelShape s = Block.box(MIN, MIN, MIN, MAX, MAX, MAX);
        for (Direction d : Direction.values()) {
            if ((mask & (1 << d.ordinal())) == 0) continue;
            s = Shapes.or(s, switch (d) {
                // Each arm runs from the core's face out to the block edge on its side.
                case DOWN -> Block.box(MIN, 0, MIN, MAX, MIN, MAX);
                case UP -> Block.box(MIN, MAX, MIN, MAX, 16, MAX);
                case NORTH -> Block.box(MIN, MIN, 0, MAX, MAX, MIN);
                case SOUTH -> Block.box(MIN, MIN, MAX, MAX, MAX, 16);
                case WEST -> Block.box(0, MIN, MIN, MIN, MAX, MAX);
                case EAST -> Block.box(MAX, MIN, MIN, 16, MAX, MAX);
            });
        }
        return s;
    }

    /** Width of the cable, in pixels. */
    public static final int WIDTH = 4;
}
