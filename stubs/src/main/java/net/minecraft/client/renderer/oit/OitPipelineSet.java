// Stand-in for Minecraft's net.minecraft.client.renderer.oit.OitPipelineSet: only what this project calls.
package net.minecraft.client.renderer.oit;

/** The three pipelines of order-independent transparency for one kind of geometry. */
public record OitPipelineSet(com.mojang.renderpearl.api.pipeline.RenderPipeline depthBoundsPipeline,
        com.mojang.renderpearl.api.pipeline.RenderPipeline transmittancePipeline,
        com.mojang.renderpearl.api.pipeline.RenderPipeline accumulatePipeline) {
}
