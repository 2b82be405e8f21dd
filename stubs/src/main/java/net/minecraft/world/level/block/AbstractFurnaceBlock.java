// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** Opens the menu for the player; the stand-in block itself opens nothing. */
    protected void openContainer(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) { }
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    protected AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
