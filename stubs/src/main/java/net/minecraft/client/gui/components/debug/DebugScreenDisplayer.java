// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenDisplayer: only what this project calls.
package net.minecraft.client.gui.components.debug;

/** Takes the lines debug entries add. */
public interface DebugScreenDisplayer {
    void addLine(String line);
}
