package com.melnevex.tech.reality;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * One block of the archway frame. It does nothing on its own, and the heart does nothing
 * without it.
 *
 * It does carry one small thing: if it is broken, the heart goes with the arch, so no
 * doorway stays open in a frame that is no longer there.
 */
public final class GatewayFrameBlock extends Block {

    /** Which axis the arch's faces point along, read from the heart it surrounds. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public GatewayFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default axis is only a placeholder. Arch blocks are placed through
        // facing(Direction), which sets the heart's axis.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /** The state for the arch of a heart facing {@code facing}. */
    public static BlockState facing(Direction facing) {
        return RealityContent.GATEWAY_FRAME.get().defaultBlockState()
                .setValue(AXIS, facing.getAxis());
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Check every heart that could have owned this block, rather than trusting a cached
        // index: the world is the truth.
        for (BlockPos gate : GatewayGeometry.gatesFor(pos, state.getValue(AXIS))) {
            BlockState there = level.getBlockState(gate);
            if (there.getBlock() instanceof GatewayBlock
                    && there.getValue(AbstractFurnaceBlock.FACING).getAxis() == state.getValue(AXIS)
                    && GatewayGeometry.frame(gate, there.getValue(AbstractFurnaceBlock.FACING)).contains(pos)) {
                // Breaking the heart runs its BlockEntity cleanup, which tears the port down.
                level.destroyBlock(gate, true);
                // Only one heart can own a given cell on this axis, so there is no need to keep
                // looking.
                return;
            }
        }
    }
}
