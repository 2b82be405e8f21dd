// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what this project calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    private final PalettedContainer<net.minecraft.world.level.block.state.BlockState> states = new PalettedContainer<>();

    public PalettedContainer<net.minecraft.world.level.block.state.BlockState> getStates() { return states; }
    /** Whether any state in the section's palette may match; the stand-in's sections are empty. */
    public boolean maybeHas(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> predicate) {
        return false;
    }
    public net.minecraft.world.level.block.state.BlockState getBlockState(int x, int y, int z) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
    public net.minecraft.world.level.material.FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }
    public boolean hasOnlyAir() {
        return false;
    }
}
