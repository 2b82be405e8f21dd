// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.PresetEditor: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

/** Builds the Customize screen for a world preset. */
@FunctionalInterface
public interface PresetEditor {
    net.minecraft.client.gui.screens.Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
