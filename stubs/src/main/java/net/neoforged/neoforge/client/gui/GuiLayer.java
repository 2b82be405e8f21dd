// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.GuiLayer: only what this project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the HUD, drawn every frame. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
