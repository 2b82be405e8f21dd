// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: only what this project calls.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    /** Whether a shown boss bar asks for world fog; the stand-in shows no boss bars. */
    public boolean shouldCreateWorldFog() { return false; }
}
