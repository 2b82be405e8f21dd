// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonHeadBlock: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonHeadBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = PistonBaseBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.PistonType> TYPE = net.minecraft.world.level.block.state.properties.EnumProperty.create("type", net.minecraft.world.level.block.state.properties.PistonType.class);

    public PistonHeadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(TYPE, net.minecraft.world.level.block.state.properties.PistonType.DEFAULT));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Only facing and type are defined, whereas Minecraft's piston head also has the short
        // property.
        builder.add(FACING, TYPE);
    }
}
