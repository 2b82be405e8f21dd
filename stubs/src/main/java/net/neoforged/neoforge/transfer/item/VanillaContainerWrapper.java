// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.VanillaContainerWrapper: the item handler NeoForge gives a vanilla container.
package net.neoforged.neoforge.transfer.item;

/** Every slot of a vanilla container, seen as an item resource handler. */
public class VanillaContainerWrapper implements net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> {
    protected final net.minecraft.world.Container container;

    protected VanillaContainerWrapper(net.minecraft.world.Container container) { this.container = container; }

    public static net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> of(net.minecraft.world.Container container) { return new VanillaContainerWrapper(container); }

    /** The container's slot behind the handler's index. */
    protected int slot(int index) { return index; }

    /** Whether the item held in a slot may be taken out. */
    protected boolean canTake(int slot, net.minecraft.world.item.ItemStack held) { return true; }

    @Override public int size() { return container.getContainerSize(); }

    @Override public ItemResource getResource(int index) { return ItemResource.of(container.getItem(slot(index))); }

    @Override public long getAmountAsLong(int index) { return container.getItem(slot(index)).getCount(); }

    @Override public long getCapacityAsLong(int index, ItemResource resource) { return container.getMaxStackSize(); }

    @Override public boolean isValid(int index, ItemResource resource) { return container.canPlaceItem(slot(index), resource.toStack()); }

    @Override
    public int insert(int index, ItemResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int slot = slot(index);
        net.minecraft.world.item.ItemStack held = container.getItem(slot);
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        // Only the item is compared, so a stack of the same item with other components gets
        // merged; NeoForge's wrapper requires item and components to match.
        if (!held.isEmpty() && held.getItem() != resource.getItem()) return 0;
        int moved = Math.min(amount, container.getMaxStackSize(resource.toStack()) - held.getCount());
        if (moved <= 0) return 0;
        net.minecraft.world.item.ItemStack before = held.copy();
        container.setItem(slot, resource.toStack(held.getCount() + moved));
        transaction.onRollback(() -> container.setItem(slot, before));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int slot = slot(index);
        net.minecraft.world.item.ItemStack held = container.getItem(slot);
        // Components are ignored here too, unlike NeoForge, which extracts only a matching
        // resource.
        if (held.isEmpty() || amount <= 0 || held.getItem() != resource.getItem() || !canTake(slot, held)) return 0;
        int moved = Math.min(amount, held.getCount());
        net.minecraft.world.item.ItemStack before = held.copy();
        container.setItem(slot, held.getCount() == moved ? net.minecraft.world.item.ItemStack.EMPTY : held.copyWithCount(held.getCount() - moved));
        transaction.onRollback(() -> container.setItem(slot, before));
        return moved;
    }
}
