// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    /**
     * Runs loadAdditional alone, whereas Minecraft's version also reads the saved components into
     * this block entity.
     */
    public void loadWithComponents(net.minecraft.world.level.storage.ValueInput input) { loadAdditional(input); }
    private net.minecraft.core.component.DataComponentMap components = net.minecraft.core.component.DataComponentMap.EMPTY;
    public net.minecraft.core.component.DataComponentMap components() { return components; }
    public void setComponents(net.minecraft.core.component.DataComponentMap components) { this.components = components; }
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) { }
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) { }
    public void onLoad() { }
    public void onChunkUnloaded() { }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() { return null; }
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) { return new net.minecraft.nbt.CompoundTag(); }
    /** What the block entity saves, without its id and position. */
    public net.minecraft.nbt.CompoundTag saveWithoutMetadata(net.minecraft.core.HolderLookup.Provider registries) { net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registries); saveAdditional(out); return out.buildResult(); }
    private final BlockEntityType<?> type;
    protected net.minecraft.world.level.Level level;
    protected final net.minecraft.core.BlockPos worldPosition;
    private net.minecraft.world.level.block.state.BlockState blockState;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public net.minecraft.world.level.Level getLevel() { return level; }
    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }
    public net.minecraft.core.BlockPos getBlockPos() { return worldPosition; }
    public net.minecraft.world.level.block.state.BlockState getBlockState() { return blockState; }
    public void setBlockState(net.minecraft.world.level.block.state.BlockState state) { this.blockState = state; }
    /**
     * Does nothing here, whereas Minecraft's marks the chunk as needing a save and, once the level
     * is set, updates neighbours' comparator output.
     */
    public void setChanged() {}
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { }
    /** Components this block entity puts on the item it drops as. */
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) { }
    /** Components of the placed item this block entity takes back. */
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter components) { }
    /** Drops from the saved tag what the item's components already carry. */
    public void removeComponentsFromTag(net.minecraft.world.level.storage.ValueOutput output) { }
}
