package com.melnevex.tech.steam;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A one-slot tank of water or steam in millibuckets, as the fluid capability of the steam
 * machines and the balance head. It takes only fluids its filter accepts, and only from the
 * directions it was built for: pipes may fill it, drain it, or both.
 */
public final class SteamTank implements ResourceHandler<FluidResource> {

    private final int capacity;
    private final Predicate<Fluid> accepts;
    private final boolean insertable;
    private final boolean extractable;
    private final Runnable changed;

    private Fluid fluid = Fluids.EMPTY;
    private int amount;

    public SteamTank(int capacity, Predicate<Fluid> accepts, boolean insertable, boolean extractable, Runnable changed) {
        this.capacity = capacity;
        this.accepts = accepts;
        this.insertable = insertable;
        this.extractable = extractable;
        this.changed = changed;
    }

    /** Millibuckets held. */
    public int amount() {
        return amount;
    }

    public int capacity() {
        return capacity;
    }

    /** Room left, mB. */
    public int space() {
        return capacity - amount;
    }

    /** The machine's own fill, past the pipe rules: up to {@code mb} of {@code what}; returns what went in. */
    public int fill(Fluid what, int mb) {
        if (mb <= 0 || !accepts.test(what) || (amount > 0 && !fluid.isSame(what))) return 0;
        int n = Math.min(mb, space());
        if (n <= 0) return 0;
        fluid = what;
        amount += n;
        changed.run();
        return n;
    }

    /** The machine's own draw: up to {@code mb}; returns what came out. */
    public int take(int mb) {
        int n = Math.clamp(mb, 0, amount);
        if (n == 0) return 0;
        amount -= n;
        if (amount == 0) fluid = Fluids.EMPTY;
        changed.run();
        return n;
    }

    // ---------------------------------------------------------------- the capability

    public int size() {
        return 1;
    }

    public FluidResource getResource(int index) {
        return amount == 0 ? FluidResource.EMPTY : FluidResource.of(fluid);
    }

    public long getAmountAsLong(int index) {
        return amount;
    }

    public long getCapacityAsLong(int index, FluidResource resource) {
        return capacity;
    }

    public boolean isValid(int index, FluidResource resource) {
        return resource.isEmpty() || accepts.test(resource.getFluid());
    }

    public int insert(int index, FluidResource resource, int mb, TransactionContext transaction) {
        return insert(resource, mb, transaction);
    }

    public int insert(FluidResource resource, int mb, TransactionContext transaction) {
        if (!insertable || resource.isEmpty()) return 0;
        journal(transaction);
        return fill(resource.getFluid(), mb);
    }

    public int extract(int index, FluidResource resource, int mb, TransactionContext transaction) {
        return extract(resource, mb, transaction);
    }

    public int extract(FluidResource resource, int mb, TransactionContext transaction) {
        if (!extractable || amount == 0 || resource.isEmpty() || !fluid.isSame(resource.getFluid())) return 0;
        journal(transaction);
        return take(mb);
    }

    /** A transaction closed without a commit puts the tank back as it was before this transfer. */
    private void journal(TransactionContext transaction) {
        Fluid was = fluid;
        int had = amount;
        transaction.onRollback(() -> {
            fluid = was;
            amount = had;
        });
    }

    // ---------------------------------------------------------------- saving

    public void save(ValueOutput out, String key) {
        out.putInt(key + "_mb", amount);
        if (amount > 0) out.putString(key + "_fluid", BuiltInRegistries.FLUID.getKey(fluid).toString());
    }

    public void load(ValueInput in, String key) {
        amount = Math.clamp(in.getIntOr(key + "_mb", 0), 0, capacity);
        fluid = in.getString(key + "_fluid").map(id -> BuiltInRegistries.FLUID.getValue(Identifier.parse(id)))
                .filter(accepts).orElse(Fluids.EMPTY);
        if (fluid == Fluids.EMPTY) amount = 0;
    }
}
