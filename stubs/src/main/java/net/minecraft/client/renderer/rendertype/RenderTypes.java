// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: only what this project calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
    public static RenderType entityCutout(net.minecraft.resources.Identifier texture) { return new RenderType("entity_cutout", texture); }

    public static RenderType entityTranslucent(net.minecraft.resources.Identifier texture) { return new RenderType("entity_translucent", texture); }
}
