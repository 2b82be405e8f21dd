package com.melnevex.tech.logistics;

import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** One fluid through however many connected tanks. */
public final class OneFluidHandler extends DelegatingResourceHandler<FluidResource> {
    /**
     * The delegate is normally a combined handler over every tank in a bank.
     */
    public OneFluidHandler(ResourceHandler<FluidResource> all) {
        super(all);
    }

    /**
     * Returns the first non-empty slot's fluid; the bank is kept to one fluid, so the first
     * non-empty slot speaks for all of them.
     */
    public FluidResource fluid() {
        ResourceHandler<FluidResource> all = getDelegate();
        for (int i = 0; i < all.size(); i++) {
            FluidResource r = all.getResource(i);
            if (!r.isEmpty()) return r;
        }
        return FluidResource.EMPTY;
    }

    /** Total fluid across the bank. */
    public long amount() {
        // Summed as a long so that many full tanks cannot overflow an int.
        long n = 0;
        for (int i = 0; i < size(); i++) n += getAmountAsLong(i);
        return n;
    }

    /** Whether this bank will take {@code resource} — only if empty or already this fluid. */
    public boolean takes(FluidResource resource) {
        FluidResource held = fluid();
        return held.isEmpty() || held.equals(resource);
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        // An empty resource is always let through; otherwise one fluid per bank.
        return resource.isEmpty() || (takes(resource) && super.isValid(index, resource));
    }

    /**
     * A different fluid is refused outright with 0 inserted, before the delegate is ever
     * consulted.
     */
    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        return takes(resource) ? super.insert(index, resource, amount, transaction) : 0;
    }

    /**
     * The untargeted insert is guarded too; otherwise it would reach the delegate's slots without
     * any check.
     */
    @Override
    public int insert(FluidResource resource, int amount, TransactionContext transaction) {
        return takes(resource) ? super.insert(resource, amount, transaction) : 0;
    }
}
