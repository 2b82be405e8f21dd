// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: only what this project calls.
package net.minecraft.world.inventory;

public class Slot {
    /** Called when a player takes {@code stack} out of this slot. */
    public void onTake(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) { setChanged(); }
    /** Called when a shift-click moved part of {@code original} out as {@code stack}. */
    public void onQuickCraft(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemStack original) { }
    public boolean allowModification(net.minecraft.world.entity.player.Player player) { return mayPickup(player) && mayPlace(getItem()); }
    public final net.minecraft.world.Container container;
    private final int slot;
    public final int x;
    public final int y;
    public int index;
    public Slot(net.minecraft.world.Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }
    public int getContainerSlot() { return slot; }
    public net.minecraft.world.item.ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public boolean mayPlace(net.minecraft.world.item.ItemStack stack) { return true; }
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return true; }
    public void set(net.minecraft.world.item.ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setByPlayer(net.minecraft.world.item.ItemStack stack) { set(stack); }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public net.minecraft.world.item.ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public boolean isActive() { return true; }
}
