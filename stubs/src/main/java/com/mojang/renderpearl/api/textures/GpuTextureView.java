// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTextureView: only what this project calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
