// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what this project calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    default net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) { return getBlockState(pos).getFluidState(); }
    default int getRawBrightness(net.minecraft.core.BlockPos pos, int darkening) { return Math.max(0, 15 - darkening); }
    /**
     * Always 15 here, unlike Minecraft, which reads the light engine.
     */
    default int getMaxLocalRawBrightness(net.minecraft.core.BlockPos pos) { return 15; }
    /** The brighter of block and sky light at {@code pos}, the sky dimmed by {@code skyDarken}. */
    default int getMaxLocalRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken) { return Math.max(0, getMaxLocalRawBrightness(pos) - skyDarken); }
    default int getSeaLevel() { return 63; }
    default boolean isEmptyBlock(net.minecraft.core.BlockPos pos) { return getBlockState(pos).isAir(); }
}
