// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what this project calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    private final PalettedContainer<net.minecraft.world.level.block.state.BlockState> states = new PalettedContainer<>();
    /** The chunk whose blocks the section reads, from y {@code bottomY} up 16 rows. */
    private final ChunkAccess chunk;
    private final int bottomY;

    public LevelChunkSection(ChunkAccess chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    /** Every block of the section's box, x fastest. */
    private java.util.stream.Stream<net.minecraft.world.level.block.state.BlockState> blocks() {
        return java.util.stream.IntStream.range(0, 4096).mapToObj(i -> getBlockState(i & 15, i >> 8, (i >> 4) & 15));
    }

    public PalettedContainer<net.minecraft.world.level.block.state.BlockState> getStates() { return states; }
    /** Whether any state in the section (air included where nothing is placed) matches. */
    public boolean maybeHas(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> predicate) {
        // Exact scan of 4096 blocks, unlike Minecraft, which only checks the palette.
        return blocks().anyMatch(predicate);
    }
    /** The block at section-local x, y, z. */
    public net.minecraft.world.level.block.state.BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new net.minecraft.core.BlockPos(x, bottomY + y, z));
    }
    public net.minecraft.world.level.material.FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }
    /** Whether nothing is placed in the section's box. */
    public boolean hasOnlyAir() {
        return blocks().allMatch(net.minecraft.world.level.block.state.BlockState::isAir);
    }
}
