// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: only what this project calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.EnumProperty.create("facing", net.minecraft.core.Direction.class);

    public DispenserBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Lacks the triggered property that Minecraft's dispenser also has.
        builder.add(FACING);
    }
}
