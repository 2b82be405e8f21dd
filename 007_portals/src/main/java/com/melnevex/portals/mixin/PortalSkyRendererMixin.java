/*
 * Makes the sky renderer draw into whatever target the game renderer currently reports, and
 * brackets each sky render with portal bookkeeping. The HEAD hook records that the sky hook is
 * active and counts a redirect when PortalRenderScope supplies a perspective projection. The
 * RETURN hook calls restorePair on each normal return from render.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalRenderDiagnostics;
import com.melnevex.portals.client.PortalRenderScope;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public abstract class PortalSkyRendererMixin {
    /**
     * Both reads of the sky renderer's own renderTarget field in render are replaced by
     * GameRenderer.mainRenderTarget; require = 2 makes loading fail if fewer than two reads match.
     * During a view render, the game renderer hook turns that call into the active view's target.
     */
    @Redirect(method = "render", at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/client/renderer/SkyRenderer;renderTarget:Lcom/mojang/blaze3d/pipeline/RenderTarget;"), require = 2)
    private RenderTarget melnevex$currentSkyTarget(SkyRenderer renderer) {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void melnevex$drawSkyThroughDestinationPerspective(
            GpuBufferSlice skyFog,
            SkyRenderState state,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markSkyMixinApplied();
        // The projection itself is not used here; the hook only checks whether one exists and
        // counts it.
        if (PortalRenderScope.usePerspectiveProjection() != null) {
            PortalRenderDiagnostics.skyRedirect();
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void melnevex$restoreDoorwayClip(
            GpuBufferSlice skyFog,
            SkyRenderState state,
            CallbackInfo callback) {
        PortalRenderScope.restorePair();
    }

}
