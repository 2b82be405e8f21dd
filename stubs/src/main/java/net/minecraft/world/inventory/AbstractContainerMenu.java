// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    protected void clearContainer(net.minecraft.world.entity.player.Player player, net.minecraft.world.Container container) { for (int i = 0; i < container.getContainerSize(); i++) { net.minecraft.world.item.ItemStack stack = container.getItem(i); if (!stack.isEmpty() && !player.getInventory().add(stack) && player.level() instanceof net.minecraft.server.level.ServerLevel level) player.spawnAtLocation(level, stack); container.setItem(i, net.minecraft.world.item.ItemStack.EMPTY); } }
    /** A container's contents changed; menus that derive results recompute them. */
    public void slotsChanged(net.minecraft.world.Container container) {
    }
    // The stack on the mouse cursor while this menu is open.
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack getCarried() { return carried; }
    public final net.minecraft.core.NonNullList<Slot> slots = net.minecraft.core.NonNullList.create();
    private final MenuType<?> menuType;
    public final int containerId;
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }
    public MenuType<?> getType() { return menuType; }
    /** Data the menu mirrors to the client; the stand-in keeps the server's numbers as they are. */
    private final java.util.List<ContainerData> dataSlots = new java.util.ArrayList<>();
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }
    protected static void checkContainerDataCount(ContainerData data, int count) { if (data.getCount() < count) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count); }
    protected static void checkContainerSize(net.minecraft.world.Container container, int size) { if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size); }
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) { return false; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    protected void addStandardInventorySlots(net.minecraft.world.Container inventory, int left, int top) { for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18)); for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58)); }
    public abstract net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index);
    public abstract boolean stillValid(net.minecraft.world.entity.player.Player player);
    protected static boolean stillValid(ContainerLevelAccess access, net.minecraft.world.entity.player.Player player, net.minecraft.world.level.block.Block block) { return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true); }
    /**
     * Does nothing in this stub. In Minecraft, closing a menu gives the stack still on the cursor
     * back to the player.
     */
    public void removed(net.minecraft.world.entity.player.Player player) { }
    /**
     * This is empty here, so nothing is synced. Minecraft's version sends changed slots and data
     * slots to the menu's listeners.
     */
    public void broadcastChanges() { }
    /**
     * Minecraft's second pass stops after filling the first empty slot that accepts the stack.
     * This one keeps splitting the stack into further empty slots. For example, 64 items with a
     * slot limit of 16 fill four empty slots here but only one in Minecraft.
     */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int startIndex, int endIndex, boolean reverse) { boolean moved = false; for (int k = 0; k < endIndex - startIndex && !stack.isEmpty(); k++) { int i = reverse ? endIndex - 1 - k : startIndex + k; Slot slot = slots.get(i); net.minecraft.world.item.ItemStack here = slot.getItem(); if (!here.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, stack)) { int room = slot.getMaxStackSize(here) - here.getCount(); if (room > 0) { int n = Math.min(room, stack.getCount()); here.grow(n); stack.shrink(n); slot.setChanged(); moved = true; } } } for (int k = 0; k < endIndex - startIndex && !stack.isEmpty(); k++) { int i = reverse ? endIndex - 1 - k : startIndex + k; Slot slot = slots.get(i); if (!slot.hasItem() && slot.mayPlace(stack)) { int n = Math.min(slot.getMaxStackSize(stack), stack.getCount()); slot.setByPlayer(stack.split(n)); moved = true; } } return moved; }
    /** A click on a slot of this menu; the stand-in does nothing with it. */
    public void clicked(int slotId, int button, ContainerInput input, net.minecraft.world.entity.player.Player player) { }
}
