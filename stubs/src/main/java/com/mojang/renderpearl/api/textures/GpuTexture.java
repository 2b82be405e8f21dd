// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTexture: only what this project calls.
package com.mojang.renderpearl.api.textures;

/** A texture on the device; the stand-in keeps only its size and format. */
public class GpuTexture {
    private final int width;
    private final int height;
    private final com.mojang.renderpearl.api.GpuFormat format;

    public GpuTexture(int width, int height, com.mojang.renderpearl.api.GpuFormat format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
