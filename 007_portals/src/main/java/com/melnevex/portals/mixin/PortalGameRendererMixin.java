/*
 * Points the game renderer's main target and lightmap at the active portal view while it is being
 * drawn, and ties portal work into each frame. update calls PortalSeamless.onFrame before vanilla
 * work, renderLevel prepares views at its start, and views are composited just before renderLevel
 * calls render3dHud. Composition therefore happens after the level has been drawn and before that
 * call draws.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalRenderScope;
import com.melnevex.portals.client.PortalSeamless;
import com.melnevex.portals.client.PortalView;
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

@Mixin(GameRenderer.class)
public abstract class PortalGameRendererMixin {
    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void melnevex$activeViewRenderTarget(CallbackInfoReturnable<RenderTarget> callback) {
        // Outside a view render, the vanilla target is returned, and a view with no target falls
        // back to it as well.
        if (!PortalRenderScope.renderingView()) {
            return;
        }
        PortalView view = PortalRenderScope.activeView();
        if (view != null && view.target() != null) {
            callback.setReturnValue(view.target());
        }
    }

    @Inject(method = "lightmap", at = @At("HEAD"), cancellable = true)
    private void melnevex$activeViewLightmap(CallbackInfoReturnable<GpuTextureView> callback) {
        // Unlike the target hook, this checks only PortalViewEngine.activeLightmap, so a non-null
        // lightmap replaces the vanilla one even when renderingView is false.
        GpuTextureView lightmap = PortalViewEngine.activeLightmap();
        if (lightmap != null) {
            callback.setReturnValue(lightmap);
        }
    }

    @Inject(method = "update", at = @At("HEAD"))
    private void melnevex$crossOnFrame(DeltaTracker timer, CallbackInfo callback) {
        PortalSeamless.onFrame(timer);
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void melnevex$prepareViews(CallbackInfo callback) {
        // The delta tracker is read from the Minecraft instance, because this injector captures
        // none of renderLevel's arguments.
        PortalClient.prepareViews(Minecraft.getInstance().getDeltaTracker());
    }

    /**
     * The target descriptor must match render3dHud's exact signature; if it doesn't match, this
     * injection point finds nothing to hook.
     */
    @Inject(method = "renderLevel", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;render3dHud(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lnet/minecraft/client/renderer/state/level/PlayerRenderState;Lnet/minecraft/client/renderer/state/OptionsRenderState;Z)V"))
    private void melnevex$compositeViews(CallbackInfo callback) {
        PortalClient.compositeViews();
    }

}
