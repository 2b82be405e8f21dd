// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidStacksResourceHandler implements net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> {
    protected final java.util.List<net.neoforged.neoforge.fluids.FluidStack> stacks = new java.util.ArrayList<>();
    protected final int capacity;

    public FluidStacksResourceHandler(int size, int capacity) {
        this.capacity = capacity;
        for (int i = 0; i < size; i++) stacks.add(net.neoforged.neoforge.fluids.FluidStack.EMPTY);
    }

    @Override public int size() { return stacks.size(); }
    @Override public FluidResource getResource(int index) { return FluidResource.of(stacks.get(index)); }
    @Override public long getAmountAsLong(int index) { return stacks.get(index).getAmount(); }
    @Override public long getCapacityAsLong(int index, FluidResource resource) { return capacity; }
    @Override public boolean isValid(int index, FluidResource resource) { return true; }

    /** Sets slot {@code index} outright, with no checks. */
    public void set(int index, FluidResource resource, int amount) {
        net.neoforged.neoforge.fluids.FluidStack before = stacks.get(index);
        stacks.set(index, resource.toStack(amount));
        onContentsChanged(index, before);
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        net.neoforged.neoforge.fluids.FluidStack held = stacks.get(index);
        if (!held.isEmpty() && held.getFluid() != resource.getFluid()) return 0;
        int n = Math.min(amount, Math.max(0, capacity - held.getAmount()));
        if (n <= 0) return 0;
        replace(index, resource.toStack(held.getAmount() + n), transaction);
        return n;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.neoforged.neoforge.fluids.FluidStack held = stacks.get(index);
        if (resource.isEmpty() || amount <= 0 || held.isEmpty() || held.getFluid() != resource.getFluid()) return 0;
        int n = Math.min(amount, held.getAmount());
        replace(index, resource.toStack(held.getAmount() - n), transaction);
        return n;
    }

    private void replace(int index, net.neoforged.neoforge.fluids.FluidStack now, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.neoforged.neoforge.fluids.FluidStack before = stacks.get(index);
        stacks.set(index, now);
        if (transaction != null) transaction.onRollback(() -> stacks.set(index, before));
        onContentsChanged(index, before);
    }

    protected void onContentsChanged(int index, net.neoforged.neoforge.fluids.FluidStack previousContents) { }

    public void serialize(net.minecraft.world.level.storage.ValueOutput output) {
        // Codec.unit writes nothing for each stack, so no fluid or amount is saved, unlike
        // NeoForge's handler, which stores every stack.
        output.store("stacks", com.mojang.serialization.Codec.unit(net.neoforged.neoforge.fluids.FluidStack.EMPTY).listOf(), new java.util.ArrayList<>(stacks));
    }

    public void deserialize(net.minecraft.world.level.storage.ValueInput input) {
        // Codec.unit decodes every saved entry as FluidStack.EMPTY, so each slot comes back empty,
        // unlike NeoForge, which restores the saved fluid and amount.
        input.read("stacks", com.mojang.serialization.Codec.unit(net.neoforged.neoforge.fluids.FluidStack.EMPTY).listOf()).ifPresent(saved -> {
            for (int i = 0; i < stacks.size(); i++) stacks.set(i, i < saved.size() ? saved.get(i) : net.neoforged.neoforge.fluids.FluidStack.EMPTY);
        });
    }
}
