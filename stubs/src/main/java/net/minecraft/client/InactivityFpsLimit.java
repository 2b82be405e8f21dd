// Stand-in for Minecraft's net.minecraft.client.InactivityFpsLimit: only what this project calls.
package net.minecraft.client;

public enum InactivityFpsLimit {
    MINIMIZED,
    AFK
}
