// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock: only what this project calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = PistonHeadBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.PistonType> TYPE = PistonHeadBlock.TYPE;

    public MovingPistonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(TYPE, net.minecraft.world.level.block.state.properties.PistonType.DEFAULT));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, TYPE);
    }

    /** The block entity of a block on its way, carrying {@code movedState}. */
    public static net.minecraft.world.level.block.entity.BlockEntity newMovingBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.state.BlockState movedState, net.minecraft.core.Direction direction, boolean extending, boolean isSourcePiston) {
        return new PistonMovingBlockEntity(pos, state, movedState, direction, extending, isSourcePiston);
    }
}
