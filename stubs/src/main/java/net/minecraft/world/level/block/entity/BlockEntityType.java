// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    /** Makes the block entity for a position and state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }

    private final BlockEntitySupplier<? extends T> factory;
    private final java.util.Set<net.minecraft.world.level.block.Block> validBlocks = new java.util.LinkedHashSet<>();

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, net.minecraft.world.level.block.Block... validBlocks) {
        this.factory = factory;
        this.validBlocks.addAll(java.util.List.of(validBlocks));
    }

    public T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return factory.create(pos, state); }
    /** NeoForge's BlockEntityTypeAddBlocksEvent adds blocks through this. */
    public void addValidBlock(net.minecraft.world.level.block.Block block) { validBlocks.add(block); }
}
