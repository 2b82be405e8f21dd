// Stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

/** An offscreen target with its own colour and depth textures. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, com.mojang.renderpearl.api.GpuFormat colorFormat, com.mojang.renderpearl.api.GpuFormat depthFormat) {
        super(width, height);
        this.colorTexture = new com.mojang.renderpearl.api.textures.GpuTexture(width, height, colorFormat);
        this.colorTextureView = new com.mojang.renderpearl.api.textures.GpuTextureView();
        this.depthTexture = depthFormat == null ? null : new com.mojang.renderpearl.api.textures.GpuTexture(width, height, depthFormat);
    }
}
