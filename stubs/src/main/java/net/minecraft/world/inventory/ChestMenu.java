// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: only what this project calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final net.minecraft.world.Container container;
    public ChestMenu(MenuType<?> type, int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container, int rows) { super(type, id); this.container = container;
        // rows x 9 container slots, then the player's inventory below them.
        for (int row = 0; row < rows; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(inventory, 8, 31 + rows * 18);
    }
    public static ChestMenu threeRows(int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container) { return new ChestMenu(null, id, inventory, container, 3); }
    /**
     * This always gives EMPTY, so shift-clicking moves nothing. Minecraft's chest menu moves the
     * stack between the chest slots and the player's slots.
     */
    @Override public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) { return net.minecraft.world.item.ItemStack.EMPTY; }
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
}
