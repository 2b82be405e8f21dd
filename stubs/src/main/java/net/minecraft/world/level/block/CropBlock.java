// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: only what this project calls.
package net.minecraft.world.level.block;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("age", 0, MAX_AGE);
    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(AGE, 0)); }
    @Override protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(AGE); }
    /**
     * Fixed to AGE and 7 here; Minecraft reads the overridable age property and maximum.
     */
    public boolean isMaxAge(net.minecraft.world.level.block.state.BlockState state) { return state.getValue(AGE) >= MAX_AGE; }
}
