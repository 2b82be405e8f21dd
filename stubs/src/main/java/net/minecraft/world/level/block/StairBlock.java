// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A stair block that looks like its base block, facing one of the four horizontal ways. */
public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    private final BlockState base;

    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
        this.base = base;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Lacks Minecraft's half, shape and waterlogged properties.
        builder.add(FACING);
    }
}
