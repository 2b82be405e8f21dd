// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: only what this project calls.
package net.minecraft.client.input;

public class MouseButtonInfo {
}
