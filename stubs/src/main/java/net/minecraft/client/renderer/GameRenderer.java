// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();
    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() { return gameRenderState; }
    public final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
    public final LightmapRenderStateExtractor lightmapRenderStateExtractor = new LightmapRenderStateExtractor();
    public final com.mojang.blaze3d.resource.CrossFrameResourcePool resourcePool = new com.mojang.blaze3d.resource.CrossFrameResourcePool();
    private net.minecraft.client.multiplayer.ClientLevel level;
    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) { this.level = level; }
    /**
     * Always 0 here; Minecraft's renderer gives the world darkening that boss bars cause.
     */
    public float bossOverlayWorldDarkening(float partialTick) { return 0.0F; }
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera mainCamera() { return mainCamera; }
    private final RenderTarget mainRenderTarget;

    public GameRenderer(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
