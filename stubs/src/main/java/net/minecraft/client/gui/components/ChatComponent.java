// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: only what this project calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
