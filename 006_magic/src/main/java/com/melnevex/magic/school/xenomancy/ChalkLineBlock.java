package com.melnevex.magic.school.xenomancy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A line of binding chalk on the floor: flat, without collision, and only on solid ground. Rings
 * of it around a binding circle set the circle's tier ({@link BindingCircleBlock#tier}).
 */
public class ChalkLineBlock extends Block {

    /**
     * The outline is a full block across and one pixel tall.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public ChalkLineBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // The line may stand only on a block whose top face is sturdy.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }
}
