// Stand-in for Minecraft's net.minecraft.world.level.block.LightBlock: only what this project calls.
package net.minecraft.world.level.block;

public class LightBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL = net.minecraft.world.level.block.state.properties.IntegerProperty.create("level", 0, 15);
    public LightBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(LEVEL, 15)); }
    /**
     * Lacks the waterlogged property Minecraft's light block also has.
     */
    @Override protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(LEVEL); }
}
