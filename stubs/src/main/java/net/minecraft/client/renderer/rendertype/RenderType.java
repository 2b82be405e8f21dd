// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: only what this project calls.
package net.minecraft.client.renderer.rendertype;

/** How geometry is drawn: the stand-in keeps its name and texture. */
public record RenderType(String name, net.minecraft.resources.Identifier texture) {
}
