// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
    /**
     * Draws nothing here, unlike the game.
     */
    public static void extractEntityInInventoryFollowsMouse(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int scale, float yOffset, int mouseX, int mouseY, net.minecraft.world.entity.LivingEntity entity) { }
}
