// Stand-in for Minecraft's net.minecraft.world.level.block.HorizontalDirectionalBlock: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Lacks the game's rotate and mirror handling of FACING.
 */
public abstract class HorizontalDirectionalBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected abstract com.mojang.serialization.MapCodec<? extends HorizontalDirectionalBlock> codec();
}
