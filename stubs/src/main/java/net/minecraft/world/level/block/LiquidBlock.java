// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: only what this project calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
