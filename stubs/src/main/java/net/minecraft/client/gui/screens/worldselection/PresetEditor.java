// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.PresetEditor: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class PresetEditor {
}
