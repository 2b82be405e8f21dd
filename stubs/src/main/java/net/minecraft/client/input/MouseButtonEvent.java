// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only what this project calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
