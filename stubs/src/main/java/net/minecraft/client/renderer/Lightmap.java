// Stand-in for Minecraft's net.minecraft.client.renderer.Lightmap: only what this project calls.
package net.minecraft.client.renderer;

public class Lightmap {
    private final com.mojang.renderpearl.api.textures.GpuTextureView view = new com.mojang.renderpearl.api.textures.GpuTextureView();
    private net.minecraft.client.renderer.state.LightmapRenderState last;
    /**
     * Draws nothing and only clears the flag; Minecraft's renders the lightmap texture.
     */
    public void render(net.minecraft.client.renderer.state.LightmapRenderState state) { this.last = state; state.needsUpdate = false; }
    public com.mojang.renderpearl.api.textures.GpuTextureView getTextureView() { return view; }
    public void close() { }
}
