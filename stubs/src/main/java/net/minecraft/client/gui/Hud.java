// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only what this project calls.
package net.minecraft.client.gui;

public class Hud {
}
