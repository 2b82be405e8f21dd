// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    protected AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
