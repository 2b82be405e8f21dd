// Stand-in for Minecraft's net.minecraft.world.level.block.BeehiveBlock: only what this project calls.
package net.minecraft.world.level.block;

public class BeehiveBlock extends Block {
    public static final int MAX_HONEY_LEVELS = 5;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty HONEY_LEVEL = net.minecraft.world.level.block.state.properties.IntegerProperty.create("honey_level", 0, MAX_HONEY_LEVELS);
    public BeehiveBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(HONEY_LEVEL, 0)); }
    /**
     * Only the honey level here; Minecraft's beehive also has a facing property.
     */
    @Override protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(HONEY_LEVEL); }
}
