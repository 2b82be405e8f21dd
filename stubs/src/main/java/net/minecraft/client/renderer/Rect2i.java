// Stand-in for Minecraft's net.minecraft.client.renderer.Rect2i: only what this project calls.
package net.minecraft.client.renderer;

public class Rect2i {
}
