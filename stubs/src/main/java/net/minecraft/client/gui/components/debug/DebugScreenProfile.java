// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenProfile: only what this project calls.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenProfile {
    DEFAULT
}
