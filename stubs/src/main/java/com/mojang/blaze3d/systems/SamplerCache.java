// Stand-in for Minecraft's com.mojang.blaze3d.systems.SamplerCache: only what this project calls.
package com.mojang.blaze3d.systems;

/** One shared sampler per filter mode. */
public class SamplerCache {
    private final java.util.Map<com.mojang.renderpearl.api.textures.FilterMode, com.mojang.renderpearl.api.textures.GpuSampler> clampToEdge = new java.util.HashMap<>();

    public com.mojang.renderpearl.api.textures.GpuSampler getClampToEdge(com.mojang.renderpearl.api.textures.FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, f -> new com.mojang.renderpearl.api.textures.GpuSampler());
    }
}
