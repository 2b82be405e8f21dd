// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /** The light map binding every block pipeline reads. */
    private static final com.mojang.renderpearl.api.pipeline.BindGroupLayout TERRAIN_SAMPLERS = com.mojang.renderpearl.api.pipeline.BindGroupLayout.builder()
        .withUniform("Sampler0", com.mojang.renderpearl.api.pipeline.UniformType.TEXEL_BUFFER)
        .withUniform("Sampler2", com.mojang.renderpearl.api.pipeline.UniformType.TEXEL_BUFFER)
        .build();

    private static RenderPipeline terrain(String name) {
        return new RenderPipeline(net.minecraft.resources.Identifier.withDefaultNamespace("pipeline/" + name),
            java.util.Map.of(com.mojang.renderpearl.api.pipeline.ShaderType.VERTEX, net.minecraft.resources.Identifier.withDefaultNamespace("core/terrain"),
                com.mojang.renderpearl.api.pipeline.ShaderType.FRAGMENT, net.minecraft.resources.Identifier.withDefaultNamespace("core/terrain")),
            com.mojang.renderpearl.api.pipeline.PolygonMode.FILL, java.util.List.of(TERRAIN_SAMPLERS), java.util.Set.of());
    }

    public static final RenderPipeline SOLID_TERRAIN = terrain("solid_terrain");
    public static final RenderPipeline SOLID_TERRAIN_MULTIDRAW = terrain("solid_terrain_multidraw");
    public static final RenderPipeline CUTOUT_TERRAIN = terrain("cutout_terrain");
    public static final RenderPipeline CUTOUT_TERRAIN_MULTIDRAW = terrain("cutout_terrain_multidraw");
    public static final RenderPipeline TRANSLUCENT_TERRAIN = terrain("translucent_terrain");
    public static final RenderPipeline TRANSLUCENT_TERRAIN_MULTIDRAW = terrain("translucent_terrain_multidraw");
    public static final net.minecraft.client.renderer.oit.OitPipelineSet OIT_TERRAIN = new net.minecraft.client.renderer.oit.OitPipelineSet(
        terrain("oit_terrain_depth_bounds"), terrain("oit_terrain_transmittance"), terrain("oit_terrain_accumulate"));
    public static final net.minecraft.client.renderer.oit.OitPipelineSet OIT_TERRAIN_MULTIDRAW = new net.minecraft.client.renderer.oit.OitPipelineSet(
        terrain("oit_terrain_multidraw_depth_bounds"), terrain("oit_terrain_multidraw_transmittance"), terrain("oit_terrain_multidraw_accumulate"));
    private RenderPipelines() {}

    /**
     * A bare pipeline with no shaders or bindings, unlike Minecraft's, which draws textured GUI
     * quads with its own shader.
     */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline();
}
