// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: only what this project calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
