// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemResource: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public interface ItemResource {
    /** The empty resource. */
    ItemResource EMPTY = new OfItem(null);

    /** The item kind of {@code stack} (its count left out). */
    static ItemResource of(net.minecraft.world.item.ItemStack stack) { return stack == null || stack.isEmpty() ? EMPTY : new OfItem(stack.getItem()); }

    static ItemResource of(net.minecraft.world.level.ItemLike item) { return item == null || item.asItem() == null ? EMPTY : new OfItem(item.asItem()); }

    default net.minecraft.world.item.Item getItem() { return this instanceof OfItem o ? o.item() : null; }

    default net.minecraft.world.item.ItemStack toStack(int count) { return getItem() == null || count <= 0 ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(getItem(), count); }

    default net.minecraft.world.item.ItemStack toStack() { return toStack(1); }

    default boolean isComponentsPatchEmpty() { return true; }

    default boolean is(net.minecraft.world.item.Item item) { return getItem() == item; }

    /** One item kind; equal when the items are the same. */
    record OfItem(net.minecraft.world.item.Item item) implements ItemResource {
        @Override public boolean isEmpty() { return item == null; }
    }

    default boolean isEmpty() { return false; }
}
