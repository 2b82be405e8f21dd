// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory: only what this project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Makes a mod's configuration screen, opened from the mod list over {@code parent}. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen parent);
}
