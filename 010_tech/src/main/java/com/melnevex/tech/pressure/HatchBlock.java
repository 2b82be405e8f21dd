/*
 * A hatch block with open and waterlogged states. Shut, it collides as a full cube; open, it has
 * no collision. It reports one fixed rating to the hull code in every state. Every open or shut
 * change goes through set, which writes the state, plays a sound and reports the change to
 * Hulls.changed. Using a hatch by hand toggles it, unless an airlock found nearby names this
 * position as one of its hatches and holds it shut; then the player only sees the airlock's reply
 * to a cycle request.
 */
package com.melnevex.tech.pressure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A pressure hatch in a hull wall: shut it is a wall rated to {@link #RATED_ATM}, open it lets
 * people and water through. An airlock decides when its own hatches may open: using one asks the
 * airlock to cycle instead.
 */
public final class HatchBlock extends Block implements Hulls.PressureRated {

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final double RATED_ATM = 40.0;

    public HatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New hatches start shut and dry; getStateForPlacement then sets waterlogged from the
        // fluid already at the spot.
        registerDefaultState(stateDefinition.any().setValue(OPEN, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placing into water keeps that water in the block: getFluidState then reports a water
        // source instead of the hatch displacing it.
        boolean wet = context.getLevel().getFluidState(context.getClickedPos()).is(Fluids.WATER);
        return defaultBlockState().setValue(WATERLOGGED, wet);
    }

    @Override
    public double ratedAtm(BlockState state) {
        // The rating ignores OPEN. Whether an open hatch counts as a wall at all is decided by the
        // controller's scan, from OPEN and hatchesAsWalls.
        return RATED_ATM;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision changes with OPEN. The controller's scan reads OPEN directly for hatches,
        // not this shape.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    /**
     * Open or shut the hatch at {@code pos}: the state is written, the hulls around it look again,
     * and whoever did it hears it.
     */
    public static void set(Level level, BlockPos pos, BlockState state, boolean open, @Nullable Player by) {
        level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
        level.playSound(by, pos, open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        // This runs after setBlock, so any rescan it triggers sees the new OPEN value.
        Hulls.changed(level, pos);
    }

    /** The airlock whose hull this hatch is in, if any. */
    private static @Nullable AirlockBlockEntity airlock(Level level, BlockPos pos) {
        // Searches a cube reaching REACH/4 blocks (integer division) each way from the hatch. The
        // first match in x, y, z order wins.
        for (int dx = -Hulls.REACH / 4; dx <= Hulls.REACH / 4; dx++) {
            for (int dy = -Hulls.REACH / 4; dy <= Hulls.REACH / 4; dy++) {
                for (int dz = -Hulls.REACH / 4; dz <= Hulls.REACH / 4; dz++) {
                    BlockPos at = pos.offset(dx, dy, dz);
                    // A nearby airlock is not enough. It must name this exact position as its sea
                    // or inner hatch.
                    if (level.getBlockEntity(at) instanceof AirlockBlockEntity lock
                            && (pos.equals(lock.seaHatch()) || pos.equals(lock.innerHatch()))) {
                        return lock;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client just reports success; the lookup and any state change happen only on the
        // server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        AirlockBlockEntity lock = airlock(server, pos);
        // A hatch its airlock holds shut does not open by hand: using it asks the airlock to cycle.
        if (lock != null && lock.holdsShut(pos) != null) {
            // The hatch state is not touched here. The player gets whatever request(pos) returns,
            // as an overlay message.
            player.sendOverlayMessage(lock.request(pos));
            return InteractionResult.SUCCESS_SERVER;
        }
        set(server, pos, state, !state.getValue(OPEN), player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbour,
            BlockState neighbourState, net.minecraft.util.RandomSource random) {
        // A waterlogged hatch schedules a water tick on every neighbour update, so the water it
        // holds can still spread.
        if (state.getValue(WATERLOGGED)) ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, level, ticks, pos, direction, neighbour, neighbourState, random);
    }
}
