/*
 * Holds items in as many slots as the capacity, yet lets each slot grow only by the room still
 * free across all slots, so every slot draws on one shared total. Each change to a slot runs the
 * callback passed in at construction.
 */
package com.melnevex.tech.logistics;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

/**
 * Item storage whose slots share one total capacity: any slot may take whatever room is left.
 */
public final class TankStorage extends ItemStacksResourceHandler {
    private final int capacity;
    private final Runnable onChange;

    public TankStorage(int capacity, Runnable onChange) {
        // The parent gets the capacity as its slot count, so even one item per slot can use up the
        // whole total.
        super(capacity);
        this.capacity = capacity;
        this.onChange = onChange;
    }

    public int capacity() {
        return capacity;
    }

    public int total() {
        int n = 0;
        for (ItemStack s : stacks) {
            n += s.getCount();
        }
        return n;
    }

    @Override
    protected int getCapacity(int index, ItemResource resource) {
        // Free room can go negative if stacks already exceed the capacity, so it is clamped to
        // zero. For example, with capacity 64, a total of 50 and 10 items in this slot, the slot's
        // limit is 10 + 14 = 24.
        int free = capacity - total();
        return stacks.get(index).getCount() + Math.max(0, free);
    }

    @Override
    protected void onContentsChanged(int index, ItemStack previousContents) {
        onChange.run();
    }

    public ItemStack stack(int index) {
        return stacks.get(index);
    }
}
