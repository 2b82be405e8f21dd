// Stand-in for Minecraft's net.minecraft.world.level.block.RepeaterBlock: only what this project calls.
package net.minecraft.world.level.block;

public class RepeaterBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    public RepeaterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Only facing is defined here; Minecraft's repeater state also carries delay, locked and
        // powered.
        builder.add(FACING);
    }
}
