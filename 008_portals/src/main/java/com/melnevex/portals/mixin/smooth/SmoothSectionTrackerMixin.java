package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalViewAreas;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Holds the portal area of a section update tracker and centres the tracker on it.
 */
@Mixin(SectionUpdateTracker.class)
abstract class SmoothSectionTrackerMixin implements PortalViewAreas.AreaHolder {

    /**
     * Volatile so an area set on the render thread is seen by tracker calls on other threads.
     */
    @Unique private volatile PortalViewAreas.@Nullable Area melnevex$smoothArea;

    @Override
    public PortalViewAreas.@Nullable Area melnevex$smoothArea() {
        return melnevex$smoothArea;
    }

    @Override
    public void melnevex$setSmoothArea(PortalViewAreas.@Nullable Area area) {
        melnevex$smoothArea = area;
    }

    /**
     * The camera position the tracker centres on, as given for its area.
     */
    @ModifyVariable(method = "repositionCamera", at = @At("HEAD"), argsOnly = true)
    private SectionPos melnevex$centreOnDoorway(SectionPos cameraPos) {
        // With no area set the method is expected to return the camera position as given.
        return PortalViewAreas.center(melnevex$smoothArea, cameraPos);
    }
}
