/*
 * Changes the range of the occlusion octree built in GraphStorage's constructor. The range
 * argument is replaced with PortalViewAreas.octreeRange for the view area the constructor
 * received. Centre, minimum section Y and height pass through unchanged.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalViewAreas;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.Octree;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The occlusion octree takes its range from the view area as given by {@link PortalViewAreas}.
 */
@Mixin(targets = "net.minecraft.client.renderer.SectionOcclusionGraph$GraphStorage")
abstract class SmoothGraphStorageMixin {

    @WrapOperation(
        method = "<init>",
        at = @At(value = "NEW", target = "net/minecraft/client/renderer/Octree")
    )
    private Octree melnevex$wholeGrid(SectionPos center, int range, int minSectionY, int height, Operation<Octree> original, @Local(argsOnly = true) ViewArea viewArea) {
        // The view area comes from the constructor's own arguments through @Local, so the range
        // follows whichever view area this storage is built for.
        return original.call(center, PortalViewAreas.octreeRange(viewArea, range), minSectionY, height);
    }
}
