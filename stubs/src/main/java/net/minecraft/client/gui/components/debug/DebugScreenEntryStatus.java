// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenEntryStatus: only what this project calls.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    IN_OVERLAY
}
