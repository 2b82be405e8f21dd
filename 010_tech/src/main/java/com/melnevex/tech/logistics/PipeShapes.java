package com.melnevex.tech.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The item pipe's shape, lent to other pipes that share its {@link ItemPipeBlock#SIDES} and
 * {@link ItemPipeBlock#WIDTH}: a core with an arm to every connected side.
 */
public final class PipeShapes {

    private PipeShapes() {}

    public static VoxelShape of(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LogisticsContent.ITEM_PIPE_1.get().getShape(state, level, pos, context);
    }
}
