package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalViewAreas;
import com.melnevex.portals.client.PortalViewShape;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sizes the section update tracker of a portal renderer to its view shape,
 * and skips the frustum pass while the occlusion graph is still growing.
 */
@Mixin(LevelExtractor.class)
abstract class SmoothLevelExtractorMixin {

    @Shadow @Final private LevelRenderer levelRenderer;

    /**
     * A portal renderer with a view shape gets a tracker built from that shape's
     * height and radius; any other renderer keeps the vanilla one.
     */
    @WrapOperation(
        method = "allChanged",
        at = @At(value = "NEW", target = "net/minecraft/client/SectionUpdateTracker")
    )
    private SectionUpdateTracker melnevex$shapedFlags(LevelHeightAccessor heights, int size, Operation<SectionUpdateTracker> original) {
        PortalViewAreas.Entry entry = PortalViewAreas.entry(levelRenderer);
        PortalViewShape shape = PortalViewAreas.shapeFor(entry, size);

        // Both must be present; a null either way falls back to the vanilla tracker with the given
        // size.
        if (shape == null || entry == null) return original.call(heights, size);

        // Height is given in sections, so multiply by 16 for blocks; a shape 24 sections tall
        // gives a 384-block accessor.
        SectionUpdateTracker tracker = original.call(LevelHeightAccessor.create(shape.minBlockY(), shape.height() * 16), shape.radius());
        // Adopting ties the tracker to the shape and entry so later centring can use the portal
        // area.
        PortalViewAreas.adopt(tracker, shape, entry);
        return tracker;
    }

    /**
     * Keeps the previous section list while {@link PortalViewAreas} holds the frustum for this graph.
     */
    @Inject(method = "applyFrustum", at = @At("HEAD"), cancellable = true)
    private void melnevex$keepListWhileGraphGrows(Frustum frustum, CallbackInfo callback) {
        // Cancelling skips the frustum pass, so the previously applied section list stays in use
        // this frame.
        if (PortalViewAreas.holdFrustum(levelRenderer.sectionOcclusionGraph())) callback.cancel();
    }
}
