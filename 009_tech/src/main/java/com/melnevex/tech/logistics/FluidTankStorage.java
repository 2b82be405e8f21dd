/*
 * Wraps one fluid slot of FluidStacksResourceHandler with a fixed capacity of perBlock mB. It adds
 * int accessors for amount, capacity and resource, converts the slot to and from FluidStack for
 * item components, and forwards every contents change to the owner's runnable.
 */
package com.melnevex.tech.logistics;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

/** One tank cell: a single fluid slot with the block's capacity. */
public final class FluidTankStorage extends FluidStacksResourceHandler {

    private final Runnable onChange;

    public FluidTankStorage(int perBlock, Runnable onChange) {
        // One slot, with a capacity of perBlock mB.
        super(1, perBlock);
        this.onChange = onChange;
    }

    public int amount() {
        return getAmountAsInt(0);
    }

    public int capacity() {
        return capacity;
    }

    public FluidResource fluid() {
        return getResource(0);
    }

    /** Current contents as a fluid stack. */
    public FluidStack stack() {
        // Returns FluidStack.EMPTY when no fluid is set, rather than a zero-amount stack.
        return fluid().isEmpty() ? FluidStack.EMPTY : fluid().toStack(amount());
    }

    public void setStack(FluidStack stack) {
        // Amounts above capacity are cut; for example, 20000 mB into a 16000 mB cell stores 16000,
        // and an empty stack or a zero amount clears the slot.
        int amount = Math.min(stack.getAmount(), capacity);
        set(0, stack.isEmpty() || amount <= 0 ? FluidResource.EMPTY : FluidResource.of(stack), Math.max(0, amount));
    }

    @Override
    protected void onContentsChanged(int index, FluidStack previousContents) {
        // Runs the owner's callback, which for tank entities marks the entity dirty and refreshes
        // the block state.
        onChange.run();
    }
}
