// Stand-in for Minecraft's net.minecraft.client.renderer.LightmapRenderStateExtractor: only what this project calls.
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
    public boolean needsUpdate;
}
