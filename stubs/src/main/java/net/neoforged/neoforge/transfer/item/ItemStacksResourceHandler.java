// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer.item;

/** Item slots kept as a list of stacks; inserts and extracts undo themselves on rollback. */
public class ItemStacksResourceHandler implements net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> {
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> stacks;

    public ItemStacksResourceHandler(int size) {
        this.stacks = net.minecraft.core.NonNullList.withSize(size, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override public int size() { return stacks.size(); }

    @Override public ItemResource getResource(int index) { return ItemResource.of(stacks.get(index)); }

    @Override public long getAmountAsLong(int index) { return stacks.get(index).getCount(); }

    @Override public long getCapacityAsLong(int index, ItemResource resource) { return getCapacity(index, resource); }

    /** How many of {@code resource} the slot may hold. */
    protected int getCapacity(int index, ItemResource resource) {
        return resource == null || resource.isEmpty() ? 64 : Math.max(1, resource.toStack().getMaxStackSize());
    }

    @Override public boolean isValid(int index, ItemResource resource) { return true; }

    /** Overwrites a slot without checks. */
    public void set(int index, ItemResource resource, int amount) {
        net.minecraft.world.item.ItemStack previous = stacks.get(index);
        stacks.set(index, resource == null || resource.isEmpty() || amount <= 0 ? net.minecraft.world.item.ItemStack.EMPTY : resource.toStack(amount));
        onContentsChanged(index, previous);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        if (resource == null || resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        net.minecraft.world.item.ItemStack held = stacks.get(index);
        // Only the item is compared, so a stack with other components gets merged and takes on the
        // inserted resource's components; NeoForge's handler inserts only into an empty slot or
        // one whose item and components both match.
        if (!held.isEmpty() && held.getItem() != resource.getItem()) return 0;
        int moved = Math.min(amount, getCapacity(index, resource) - held.getCount());
        if (moved <= 0) return 0;
        replace(index, resource.toStack(held.getCount() + moved), transaction);
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.minecraft.world.item.ItemStack held = stacks.get(index);
        // Here too only the item is compared, unlike NeoForge, which extracts only a resource
        // matching the slot's item and components.
        if (resource == null || resource.isEmpty() || amount <= 0 || held.isEmpty() || held.getItem() != resource.getItem()) return 0;
        int moved = Math.min(amount, held.getCount());
        replace(index, held.getCount() == moved ? net.minecraft.world.item.ItemStack.EMPTY : held.copyWithCount(held.getCount() - moved), transaction);
        return moved;
    }

    private void replace(int index, net.minecraft.world.item.ItemStack now, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.minecraft.world.item.ItemStack before = stacks.get(index).copy();
        stacks.set(index, now);
        transaction.onRollback(() -> stacks.set(index, before));
        onContentsChanged(index, before);
    }

    /** Called after a slot's contents changed. */
    protected void onContentsChanged(int index, net.minecraft.world.item.ItemStack previousContents) {
    }

    /** Writes every slot's stack under "items". */
    public void serialize(net.minecraft.world.level.storage.ValueOutput output) {
        java.util.List<net.minecraft.world.item.ItemStack> copy = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack s : stacks) copy.add(s.copy());
        output.values().put("items", copy);
    }

    /** Reads back what {@link #serialize} wrote, taking the saved list's size. */
    public void deserialize(net.minecraft.world.level.storage.ValueInput input) {
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, net.minecraft.world.item.ItemStack.EMPTY);
        if (input.values().get("items") instanceof java.util.List<?> list) {
            stacks = net.minecraft.core.NonNullList.withSize(list.size(), net.minecraft.world.item.ItemStack.EMPTY);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof net.minecraft.world.item.ItemStack s) stacks.set(i, s.copy());
            }
        }
    }
}
