// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: only what this project calls.
package net.minecraft.client.renderer;

public class BindGroupLayouts {
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout PROJECTION = com.mojang.renderpearl.api.pipeline.BindGroupLayout.builder().withUniform("Projection", com.mojang.renderpearl.api.pipeline.UniformType.UNIFORM_BUFFER).build();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout DYNAMIC_TRANSFORMS = com.mojang.renderpearl.api.pipeline.BindGroupLayout.builder().withUniform("DynamicTransforms", com.mojang.renderpearl.api.pipeline.UniformType.UNIFORM_BUFFER).build();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout SAMPLER0 = com.mojang.renderpearl.api.pipeline.BindGroupLayout.builder().withUniform("Sampler0", com.mojang.renderpearl.api.pipeline.UniformType.TEXEL_BUFFER).build();
}
