// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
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
