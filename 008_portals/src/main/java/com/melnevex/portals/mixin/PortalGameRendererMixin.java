package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalRenderScope;
import com.melnevex.portals.client.PortalSeamless;
import com.melnevex.portals.client.PortalView;
import com.melnevex.portals.client.PortalViewAreas;
import com.melnevex.portals.client.PortalViewEngine;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirects the renderer's target, lightmap and per-frame hooks while portal views are drawn.
 */
@Mixin(GameRenderer.class)
public abstract class PortalGameRendererMixin {

    /**
     * While a portal view is being rendered, the renderer's main target is the active
     * view's own target.
     */
    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void melnevex$activeViewRenderTarget(CallbackInfoReturnable<RenderTarget> cir) {
        // Outside a view render the vanilla main target is always used.
        if (!PortalRenderScope.renderingView()) return;
        PortalView v = PortalRenderScope.activeView();
        // A view without its own target keeps the vanilla target rather than returning null.
        if (v != null && v.target() != null) cir.setReturnValue(v.target());
    }

    /** Uses the active view's lightmap when the view engine provides one. */
    @Inject(method = "lightmap", at = @At("HEAD"), cancellable = true)
    private void melnevex$activeViewLightmap(CallbackInfoReturnable<GpuTextureView> cir) {
        // Not gated on renderingView: whenever the engine reports an active lightmap, it wins.
        GpuTextureView lm = PortalViewEngine.activeLightmap();
        if (lm != null) cir.setReturnValue(lm);
    }

    /** Advances the seamless crossing and the view areas once per frame. */
    @Inject(method = "update", at = @At("HEAD"))
    private void melnevex$crossOnFrame(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Seamless crossing advances before the view areas so they are updated from this frame's
        // crossing state.
        PortalSeamless.onFrame(deltaTracker);
        PortalViewAreas.frame(Minecraft.getInstance(), deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    /** Schedules this frame's views before the level is rendered. */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void melnevex$prepareViews(CallbackInfo ci) {
        // Runs at the head of renderLevel, so views are scheduled before any level geometry is
        // drawn.
        PortalClient.prepareViews(Minecraft.getInstance().getDeltaTracker());
    }

    /** Composites the views right before the 3D HUD is drawn. */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;render3dHud(Lnet/minecraft/client/renderer/state/level/CameraRenderState;"
                    + "Lnet/minecraft/client/renderer/state/level/PlayerRenderState;"
                    + "Lnet/minecraft/client/renderer/state/OptionsRenderState;Z)V"))
    private void melnevex$compositeViews(CallbackInfo ci) {
        // Injected just before render3dHud, so views land over the level but under the hand and
        // HUD.
        PortalClient.compositeViews();
    }
}
