// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
