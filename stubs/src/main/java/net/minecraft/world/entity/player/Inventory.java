// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what this project calls.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
    @Override public boolean isEmpty() { return items.stream().allMatch(net.minecraft.world.item.ItemStack::isEmpty); }
    @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) { net.minecraft.world.item.ItemStack s = items.get(slot); return s.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : s.split(count); }
    @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { net.minecraft.world.item.ItemStack s = items.get(slot); items.set(slot, net.minecraft.world.item.ItemStack.EMPTY); return s; }
    @Override public boolean stillValid(Player player) { return player == this.player; }
    @Override public void clearContent() { items.clear(); }
    public boolean contains(java.util.function.Predicate<net.minecraft.world.item.ItemStack> test) { for (net.minecraft.world.item.ItemStack s : items) if (!s.isEmpty() && test.test(s)) return true; return false; }
    public final Player player;
    /**
     * These are the main slots only, while Minecraft's inventory also covers armor and offhand, so
     * its container size is larger than 36.
     */
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items = net.minecraft.core.NonNullList.withSize(36, net.minecraft.world.item.ItemStack.EMPTY);
    public Inventory(Player player) { this.player = player; }
    public int getContainerSize() { return items.size(); }
    public net.minecraft.world.item.ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { items.set(slot, stack); }
    public void setChanged() { }
    /**
     * This fills the first empty or stackable slot in order, while Minecraft's first tops up a
     * matching stack anywhere before using an empty slot.
     */
    public boolean add(net.minecraft.world.item.ItemStack stack) { for (int i = 0; i < items.size() && !stack.isEmpty(); i++) { net.minecraft.world.item.ItemStack here = items.get(i); if (here.isEmpty()) { items.set(i, stack.copy()); stack.setCount(0); } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) { int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount()); here.grow(moved); stack.shrink(moved); } } return stack.isEmpty(); }
    public int countItem(net.minecraft.world.item.Item item) { int n = 0; for (net.minecraft.world.item.ItemStack s : items) if (s.is(item)) n += s.getCount(); return n; }
    private int selected;
    public int getSelectedSlot() { return selected; }
}
