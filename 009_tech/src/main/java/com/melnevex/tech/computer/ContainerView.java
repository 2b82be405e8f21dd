/*
 * Exposes a window of slots in another container as a container of its own. Slot i of the view is
 * slot start + i of the base, so with start 4 and size 2, view slot 1 reads and writes base slot
 * 5. Reads and edits go to the base, and the stack-size limit, change notification and validity
 * check come from the base as a whole.
 */
package com.melnevex.tech.computer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A live {@link Container} view onto a range of slots in another container. Every edit writes
 *  through to the base container. */
public final class ContainerView implements Container {
    private final Container base;
    private final int start;
    private final int size;

    public ContainerView(Container base, int start, int size) {
        this.base = base;
        this.start = start;
        this.size = size;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        // Only the view's own slots count, so items elsewhere in the base never make the view
        // non-empty.
        for (int slot = 0; slot < size; slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return base.getItem(start + slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return base.removeItem(start + slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return base.removeItemNoUpdate(start + slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        base.setItem(start + slot, stack);
    }

    @Override
    public int getMaxStackSize() {
        return base.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        base.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return base.stillValid(player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return base.canPlaceItem(start + slot, stack);
    }

    @Override
    public void clearContent() {
        // Empties only the view's range by setting each of its slots to the empty stack, leaving
        // the base's other slots untouched.
        for (int slot = 0; slot < size; slot++) {
            base.setItem(start + slot, ItemStack.EMPTY);
        }
    }
}
