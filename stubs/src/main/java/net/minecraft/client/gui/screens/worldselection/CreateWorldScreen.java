// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen {
}
