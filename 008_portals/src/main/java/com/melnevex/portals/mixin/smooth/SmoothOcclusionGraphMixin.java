package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalViewAreas;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets {@link PortalViewAreas} choose where the occlusion graph searches from
 * and how far it reaches for the graph's view area.
 */
@Mixin(SectionOcclusionGraph.class)
abstract class SmoothOcclusionGraphMixin {

    @Shadow private @Nullable ViewArea viewArea;

    /**
     * The camera the search starts from, as given for this view area.
     */
    @ModifyVariable(method = "update", at = @At("HEAD"), argsOnly = true)
    private CameraRenderState melnevex$searchFromDoorway(CameraRenderState camera) {
        // Runs at HEAD so the whole update searches from the camera chosen for this view area.
        return PortalViewAreas.graphCamera(viewArea, camera);
    }

    /**
     * The view distance used for relative positions, as given for this view area.
     */
    @ModifyExpressionValue(
        method = "getRelativeFrom",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ViewArea;getViewDistance()I")
    )
    private int melnevex$everyRowOfTheGrid(int viewDistance) {
        // Replacing the view distance widens relative lookups so every row of a shaped grid is
        // reachable.
        return PortalViewAreas.verticalRange(viewArea, viewDistance);
    }
}
