// Stand-in for Minecraft's net.minecraft.client.TextureFilteringMethod: only what this project calls.
package net.minecraft.client;

public enum TextureFilteringMethod {
    NONE,
    RGSS
}
