/*
 * Implements a tappable log whose TAPPED state gates latex collection. Using an untapped log with
 * an empty hand sets TAPPED on the server, drops one raw latex and schedules a block tick
 * RECOVERY_TICKS later. That tick clears TAPPED, so the log can be tapped again. Logs placed by a
 * player start tapped, and onPlace schedules the same recovery tick for them. At 20 ticks per
 * second, 1200 ticks is one minute.
 */
package com.melnevex.core.nature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A log that drops one raw latex when tapped, then recovers after a delay.
 */
public final class RubberLogBlock extends RotatedPillarBlock {
    /** Whether this log has been tapped and not yet recovered. */
    public static final BooleanProperty TAPPED = BooleanProperty.create("tapped");

    /** Ticks a tapped log takes to become tappable again. */
    private static final int RECOVERY_TICKS = 1200;

    /**
     * The default state is vertical and untapped, while the placement path below overrides TAPPED
     * to true.
     */
    public RubberLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y).setValue(TAPPED, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A placed log starts tapped and has to recover before it can be tapped.
        return super.getStateForPlacement(context).setValue(TAPPED, true);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // The oldState check skips the rubber log's own state changes, so setBlock in
        // useWithoutItem and tick does not schedule a second recovery tick.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Starts the recovery timer for logs that arrive already tapped.
        if (!level.isClientSide() && !oldState.is(this) && state.getValue(TAPPED)) {
            level.scheduleTick(pos, this, RECOVERY_TICKS);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A log that is already tapped swallows the click and drops nothing until its tick clears
        // the flag.
        if (state.getValue(TAPPED)) {
            return InteractionResult.CONSUME;
        }
        // The client only reports success. The server changes state, drops the item and syncs the
        // new state to clients through UPDATE_CLIENTS.
        if (!level.isClientSide()) {
            BlockState tapped = state.setValue(TAPPED, true);
            level.setBlock(pos, tapped, Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, RECOVERY_TICKS);
            Block.popResource(level, pos, new ItemStack(CoreNature.RAW_LATEX.get()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The guard makes a tick that reaches an untapped log do nothing.
        if (state.getValue(TAPPED)) {
            level.setBlock(pos, state.setValue(TAPPED, false), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // TAPPED is added next to the parent's AXIS, so every state carries both properties.
        builder.add(TAPPED);
    }
}
