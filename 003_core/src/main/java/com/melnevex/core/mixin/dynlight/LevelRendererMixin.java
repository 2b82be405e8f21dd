/*
 * Brackets each level render with DynamicLights.beginLevel and endLevel, handing over the renderer
 * instance. Anything DynamicLights does between the two calls happens within the one render call.
 */
package com.melnevex.core.mixin.dynlight;

import com.melnevex.core.client.light.DynamicLights;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;

/** Frames dynamic-light work around each level render. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @WrapMethod(method = "render")
    private void melnevex$trackRenderer(
            final GraphicsResourceAllocator resourceAllocator,
            final boolean renderOutline,
            final CameraRenderState cameraState,
            final GpuBufferSlice terrainFog,
            final Vector4f fogColor,
            final boolean shouldRenderSky,
            final boolean consistentDepthRequired,
            final Operation<Void> original) {
        // The double cast turns the mixin instance into the LevelRenderer it is merged into;
        // beginLevel runs before any of the original render work.
        DynamicLights.beginLevel((LevelRenderer) (Object) this);
        try {
            original.call(resourceAllocator, renderOutline, cameraState,
                    terrainFog, fogColor, shouldRenderSky, consistentDepthRequired);
        } finally {
            // In finally, so endLevel runs even when the render throws and a later frame starts
            // from a closed state.
            DynamicLights.endLevel();
        }
    }
}
