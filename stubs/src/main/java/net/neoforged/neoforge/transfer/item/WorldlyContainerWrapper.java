// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper: only what this project calls.
package net.neoforged.neoforge.transfer.item;

/** The slots a sided container opens on one face, seen as an item resource handler. */
public class WorldlyContainerWrapper implements net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> {
    private final net.minecraft.world.WorldlyContainer container;
    private final net.minecraft.core.Direction side;

    public WorldlyContainerWrapper(net.minecraft.world.WorldlyContainer container, net.minecraft.core.Direction side) {
        this.container = container;
        this.side = side;
    }

    private int slot(int index) { return container.getSlotsForFace(side)[index]; }

    @Override public int size() { return container.getSlotsForFace(side).length; }

    @Override public ItemResource getResource(int index) { return ItemResource.of(container.getItem(slot(index))); }

    @Override public long getAmountAsLong(int index) { return container.getItem(slot(index)).getCount(); }

    @Override public long getCapacityAsLong(int index, ItemResource resource) { return container.getMaxStackSize(); }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItemThroughFace(slot(index), resource.toStack(), side);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int slot = slot(index);
        net.minecraft.world.item.ItemStack held = container.getItem(slot);
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        if (!held.isEmpty() && held.getItem() != resource.getItem()) return 0;
        int moved = Math.min(amount, Math.min(container.getMaxStackSize(), resource.toStack().getMaxStackSize()) - held.getCount());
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
        if (held.isEmpty() || amount <= 0 || held.getItem() != resource.getItem()
                || !container.canTakeItemThroughFace(slot, held, side)) return 0;
        int moved = Math.min(amount, held.getCount());
        net.minecraft.world.item.ItemStack before = held.copy();
        container.setItem(slot, held.getCount() == moved ? net.minecraft.world.item.ItemStack.EMPTY : held.copyWithCount(held.getCount() - moved));
        transaction.onRollback(() -> container.setItem(slot, before));
        return moved;
    }
}
