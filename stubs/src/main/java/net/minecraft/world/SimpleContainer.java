// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what this project calls.
package net.minecraft.world;

public class SimpleContainer implements Container {
    public net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() { return items; }
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items;
    public SimpleContainer(int size) { this.items = net.minecraft.core.NonNullList.withSize(size, net.minecraft.world.item.ItemStack.EMPTY); }
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(net.minecraft.world.item.ItemStack::isEmpty); }
    /**
     * An out-of-range slot throws here, where Minecraft gives EMPTY.
     */
    @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return items.get(slot); }
    @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) { net.minecraft.world.item.ItemStack s = items.get(slot); return s.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : s.split(count); }
    @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { net.minecraft.world.item.ItemStack s = items.get(slot); items.set(slot, net.minecraft.world.item.ItemStack.EMPTY); return s; }
    /**
     * Stores the stack as given, where Minecraft also trims it to the max stack size and calls
     * setChanged.
     */
    @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { items.set(slot, stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
    @Override public void clearContent() { items.clear(); }
}
