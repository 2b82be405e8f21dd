/*
 * Adjusts the level extractor for portal views. It hides the block outline in dimensions
 * PortalInteraction marks, takes particles from the active view, drops section-dirty calls made
 * while no section update tracker exists, and forwards each accepted dirty section to
 * PortalRenderSlots. The two setSectionDirty hooks work as a pair: the HEAD hook cancels when the
 * tracker is null, so the TAIL hook only runs after the vanilla method has finished with a tracker
 * present.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.client.PortalCrossingTrace;
import com.melnevex.portals.client.PortalInteraction;
import com.melnevex.portals.client.PortalRenderScope;
import com.melnevex.portals.client.PortalRenderSlots;
import com.melnevex.portals.client.PortalView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class PortalLevelExtractorMixin {
    @Shadow
    private @Nullable ClientLevel level;
    @Shadow
    private @Nullable SectionUpdateTracker sectionUpdateTracker;
    /**
     * Static, so it is shared by all extractors, and the warning is logged at most once per run,
     * whatever extractor or section triggers it.
     */
    @Unique
    private static boolean melnevex$warnedUnloaded;

    @Inject(method = "extractBlockOutline", at = @At("HEAD"), cancellable = true)
    private void melnevex$hideForeignOutline(
            Camera camera,
            LevelRenderState renderState,
            CallbackInfo callback) {
        // Without a level there is no dimension to check, so the outline is left to vanilla.
        if (this.level != null && PortalInteraction.hidesOutlineIn(this.level.dimension())) {
            callback.cancel();
        }
    }

    /**
     * Replaces the read of Minecraft.particleEngine inside extract, so a portal view's own
     * particle engine is used when it has one; otherwise the global engine is read as before.
     */
    @Redirect(method = "extract", at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/client/Minecraft;particleEngine:Lnet/minecraft/client/particle/ParticleEngine;",
            opcode = org.objectweb.asm.Opcodes.GETFIELD))
    private ParticleEngine melnevex$activeViewParticles(Minecraft minecraft) {
        PortalView view = PortalRenderScope.activeView();
        if (view != null && view.particles() != null) {
            return view.particles();
        }
        return minecraft.particleEngine;
    }

    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"), cancellable = true)
    private void melnevex$ignoreUnloaded(
            int x,
            int y,
            int z,
            boolean reRenderOnMainThread,
            CallbackInfo callback) {
        // A non-null tracker means the renderer is loaded, and the vanilla update proceeds.
        if (this.sectionUpdateTracker != null) {
            return;
        }
        // The exception is created only to attach a stack trace that shows which caller marked the
        // section; it is never thrown.
        if (!melnevex$warnedUnloaded) {
            melnevex$warnedUnloaded = true;
            MelneVexPortals.LOGGER.warn(
                    "A world marked section {} {} {} dirty in an unloaded renderer; that change will not be redrawn",
                    x,
                    y,
                    z,
                    new IllegalStateException());
        }
        // Cancelling here also skips the TAIL forwarding hook, so dirty sections seen while the
        // renderer is unloaded are never forwarded.
        callback.cancel();
    }

    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("TAIL"))
    private void melnevex$forwardDirtySection(
            int x,
            int y,
            int z,
            boolean reRenderOnMainThread,
            CallbackInfo callback) {
        // Calls that arrive while PortalRenderSlots is forwarding are not reported, so the
        // crossing trace only records dirtying that starts outside forwarding.
        if (!PortalRenderSlots.forwarding()) {
            PortalCrossingTrace.sectionDirtied();
        }
        // This extractor and its level, which may be null, are passed on whether or not a forward
        // is already in progress.
        PortalRenderSlots.forward((LevelExtractor) (Object) this, this.level, x, y, z, reRenderOnMainThread);
    }
}
