// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    protected com.mojang.renderpearl.api.textures.GpuTexture colorTexture;
    protected com.mojang.renderpearl.api.textures.GpuTextureView colorTextureView;
    protected com.mojang.renderpearl.api.textures.GpuTexture depthTexture;
    public com.mojang.renderpearl.api.textures.GpuTexture getColorTexture() { return colorTexture; }
    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() { return colorTextureView; }
    public com.mojang.renderpearl.api.textures.GpuTexture getDepthTexture() { return depthTexture; }
    /**
     * Here this only drops the references, whereas Minecraft's closes the GPU textures.
     */
    public void destroyBuffers() { colorTexture = null; colorTextureView = null; depthTexture = null; }
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
