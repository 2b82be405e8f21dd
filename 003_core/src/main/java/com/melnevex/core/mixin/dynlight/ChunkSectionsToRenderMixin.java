/*
 * Wraps terrain layer rendering so dynamic light can be folded in. DynamicLights.beginTerrain is
 * asked first with the render pass. When it declines, the original call runs as-is. When it
 * accepts, the original runs inside a try whose finally calls endTerrain, so every accepted begin
 * is matched by exactly one end.
 */
package com.melnevex.core.mixin.dynlight;

import com.melnevex.core.client.light.DynamicLights;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/** Folds dynamic light into rendered terrain. */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {

    @WrapMethod(method = "renderLayers")
    private void melnevex$dynamicLight(
            final ChunkSectionLayer[] layers,
            final GpuSampler sampler,
            final RenderPass renderPass,
            final GpuTextureView atlas,
            final GpuTextureView lightmap,
            final @Nullable RenderPipeline renderPipelineOverride,
            final @Nullable RenderPipeline renderPipelineOverrideMultidraw,
            final Operation<Void> original) {
        // endTerrain is called only when beginTerrain returned true, so a declined begin must not
        // need a matching end.
        if (!DynamicLights.beginTerrain(renderPass)) {
            original.call(layers, sampler, renderPass, atlas, lightmap,
                    renderPipelineOverride, renderPipelineOverrideMultidraw);
            return;
        }
        // finally keeps the begin/end pairing even if rendering throws, so terrain state is not
        // left open for the next frame.
        try {
            original.call(layers, sampler, renderPass, atlas, lightmap,
                    renderPipelineOverride, renderPipelineOverrideMultidraw);
        } finally {
            DynamicLights.endTerrain();
        }
    }
}
