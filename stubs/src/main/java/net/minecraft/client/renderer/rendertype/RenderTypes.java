// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: only what this project calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
