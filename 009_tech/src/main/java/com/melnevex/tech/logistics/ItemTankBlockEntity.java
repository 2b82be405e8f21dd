package com.melnevex.tech.logistics;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * One member of an item tank group, the item twin of {@link FluidTankBlockEntity}: holds its own
 * share of the contents ({@link TankStorage}, one shared capacity over all its slots) and exposes
 * the {@link #terminal} through which the grid supplies the group. On the server, item access goes
 * through the whole connected group, and only while the group is online.
 */
public final class ItemTankBlockEntity extends TankMemberBlockEntity {

    private final TankStorage storage;

    public ItemTankBlockEntity(BlockPos pos, BlockState state) {
        // ONLINE is the block-state flag the shared lamp logic toggles.
        super(LogisticsContent.TANK_ENTITY.get(), pos, state, ItemTankBlock.ONLINE);
        // A block entity on some other block falls back to the ratio-1 capacity of 16 items.
        int perBlock = state.getBlock() instanceof ItemTankBlock tank ? tank.perBlock() : 16;
        // Every change to the contents calls contentsChanged, which marks the entity for saving
        // and refreshes the fill level.
        this.storage = new TankStorage(perBlock, this::contentsChanged);
    }

    public TankStorage storage() {
        return storage;
    }

    @Override
    public int capacity() {
        return storage.capacity();
    }

    @Override
    public int used() {
        return storage.total();
    }

    @Override
    protected @Nullable TankGroup group(ServerLevel level) {
        return TankGroup.of(level, worldPosition);
    }

    private void contentsChanged() {
        setChanged();
        // The fill level is written to the block state only on the server.
        if (level == null || level.isClientSide()) return;
        // The fill level is mirrored into the block state for rendering, in quarters.
        int fill = storage.total() == 0 ? 0 : Math.max(1, Math.round(4f * storage.total() / storage.capacity()));
        // For example, 1 of 64 rounds to 0 and is raised to 1, so a non-empty tank never shows
        // empty; 64 of 64 gives 4.
        BlockState state = getBlockState();
        // Only a changed fill level is written, so unchanged contents send no block update.
        if (state.getValue(ItemTankBlock.FILL) != fill) {
            level.setBlock(worldPosition, state.setValue(ItemTankBlock.FILL, fill), Block.UPDATE_CLIENTS);
        }
    }

    /** On the server the whole connected group; elsewhere this member's own share. */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (level instanceof ServerLevel serverLevel) {
            TankGroup group = group(serverLevel);
            // With no group (its grid is unloaded) the handler is empty, so nothing can be
            // inserted or extracted.
            return group == null ? EmptyResourceHandler.instance() : group.items(serverLevel);
        }
        // The client has no group and sees only this member's own share.
        return storage;
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ItemTankMenu(id, inv, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        storage.serialize(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        storage.deserialize(input);
    }
}
