// Stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter: only what this project calls.
package net.minecraft.world.level;

/** A block getter holding nothing but air. */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
