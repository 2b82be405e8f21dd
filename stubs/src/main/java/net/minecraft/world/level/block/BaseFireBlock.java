// Stand-in for Minecraft's net.minecraft.world.level.block.BaseFireBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The fire that would burn at a place: plain fire, in the stand-in. */
    public static net.minecraft.world.level.block.state.BlockState getState(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        // Never soul fire here, unlike Minecraft.
        return Blocks.FIRE.defaultBlockState();
    }
}
