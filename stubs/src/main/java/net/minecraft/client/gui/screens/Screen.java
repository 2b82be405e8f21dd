// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what this project calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
