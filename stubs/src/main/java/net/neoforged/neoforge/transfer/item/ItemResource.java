// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemResource: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public interface ItemResource {
    /** The empty resource. */
    ItemResource EMPTY = new OfItem(null);

    /** The item kind of {@code stack} (its count left out). */
    static ItemResource of(net.minecraft.world.item.ItemStack stack) { return stack == null || stack.isEmpty() ? EMPTY : net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, new net.minecraft.world.item.ItemStack(stack.getItem())) ? new OfItem(stack.getItem()) : new OfStack(stack.copyWithCount(1)); }

    static ItemResource of(net.minecraft.world.level.ItemLike item) { return item == null || item.asItem() == null ? EMPTY : new OfItem(item.asItem()); }

    default net.minecraft.world.item.Item getItem() { return this instanceof OfItem o ? o.item() : this instanceof OfStack s ? s.stack().getItem() : null; }

    default net.minecraft.world.item.ItemStack toStack(int count) { return getItem() == null || count <= 0 ? net.minecraft.world.item.ItemStack.EMPTY : this instanceof OfStack s ? s.stack().copyWithCount(count) : new net.minecraft.world.item.ItemStack(getItem(), count); }

    default net.minecraft.world.item.ItemStack toStack() { return toStack(1); }

    default boolean isComponentsPatchEmpty() { return !(this instanceof OfStack); }

    default boolean is(net.minecraft.world.item.Item item) { return getItem() == item; }

    /** One item kind; equal when the items are the same. */
    record OfItem(net.minecraft.world.item.Item item) implements ItemResource {
        @Override public boolean isEmpty() { return item == null; }
    }

    default boolean isEmpty() { return false; }

    /** An item kind with components of its own (a filled cylinder, a named stack): a one-item copy; equal when item and components are. */
    record OfStack(net.minecraft.world.item.ItemStack stack) implements ItemResource {
        @Override public boolean equals(Object o) { return o instanceof OfStack s && net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, s.stack); }
        @Override public int hashCode() { return stack.getItem().hashCode(); }
    }
}
