// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: only what this project calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
