package com.melnevex.tech.machine.base;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity's {@link Container} over its own list of stacks. What may go in where
 * ({@code canPlaceItem}) stays the machine's; what a change sets off is {@link #slotChanged}.
 */
public interface SlotContainer extends Container {

    /** The live slots. */
    NonNullList<ItemStack> items();

    /** What a change to {@code slot} sets off: by default, the block entity is marked changed. */
    default void slotChanged(int slot) {
        // Every change to a slot here marks the entity changed; machines override this to react to
        // one slot.
        setChanged();
    }

    @Override
    default int getContainerSize() {
        return items().size();
    }

    @Override
    default boolean isEmpty() {
        for (ItemStack s : items()) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    default ItemStack getItem(int slot) {
        return items().get(slot);
    }

    @Override
    default ItemStack removeItem(int slot, int amount) {
        ItemStack out = ContainerHelper.removeItem(items(), slot, amount);
        // Taking nothing from a slot sets nothing off.
        if (!out.isEmpty()) slotChanged(slot);
        return out;
    }

    @Override
    default ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without setting off slotChanged.
        return ContainerHelper.takeItem(items(), slot);
    }

    @Override
    default void setItem(int slot, ItemStack stack) {
        items().set(slot, stack);
        slotChanged(slot);
    }

    @Override
    default boolean stillValid(Player player) {
        // The cast requires every implementer to be a BlockEntity.
        return Container.stillValidBlockEntity((BlockEntity) this, player);
    }

    @Override
    default void clearContent() {
        // Clears all slots without setting off slotChanged.
        items().clear();
    }
}
