// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** A screen over a menu: a panel of imageWidth x imageHeight centred at (leftPos, topPos). */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Widgets over the panel, then the labels in the panel's coordinates, then the hovered slot is worked out for the tooltip. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game's screen, this draws no background, slots or items around the labels.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive() && mouseX >= leftPos + slot.x && mouseY >= topPos + slot.y
                && mouseX < leftPos + slot.x + 16 && mouseY < topPos + slot.y + 16) {
                hoveredSlot = slot;
            }
        }
    }

    /** Closing the screen tells its menu it is removed, for the client's player. */
    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    /** The title and inventory labels, drawn over the panel. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
