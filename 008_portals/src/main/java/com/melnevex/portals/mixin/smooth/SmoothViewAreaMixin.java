/*
 * Gives each ViewArea an optional PortalViewAreas.Area slot and exposes its section storage
 * through the AreaHolder and SectionsHolder interfaces. repositionCamera works on whatever
 * PortalViewAreas.center returns for the current area and the real camera section. At
 * construction, the storage's value creator is swapped for one built by plannedCreator from the
 * same radius and height bounds.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalViewAreas;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@SuppressWarnings("AddedMixinMembersNamePattern")
@Mixin(ViewArea.class)
abstract class SmoothViewAreaMixin implements PortalViewAreas.AreaHolder, PortalViewAreas.SectionsHolder {
    @Shadow
    @Final
    private RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;

    /**
     * Volatile, so a value set through the setter on one thread is seen by readers on another
     * without locking. It starts as null.
     */
    @Unique
    private volatile PortalViewAreas.@Nullable Area melnevex$smoothArea;

    @Override
    public PortalViewAreas.@Nullable Area melnevex$smoothArea() {
        return melnevex$smoothArea;
    }

    @Override
    public void melnevex$setSmoothArea(PortalViewAreas.@Nullable Area area) {
        melnevex$smoothArea = area;
    }

    @Override
    public RotatingSectionStorage<SectionRenderDispatcher.RenderSection> melnevex$smoothSections() {
        return sections;
    }

    /**
     * Replacing the argument at HEAD means every use of the camera inside repositionCamera sees
     * the adjusted section, not just the first.
     */
    @ModifyVariable(method = "repositionCamera", at = @At("HEAD"), argsOnly = true)
    private SectionPos melnevex$centreOnDoorway(SectionPos camera) {
        return PortalViewAreas.center(melnevex$smoothArea, camera);
    }

    @WrapOperation(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/client/RotatingSectionStorage"))
    private RotatingSectionStorage melnevex$plannedSections(
            int radius,
            int minY,
            int maxY,
            RotatingSectionStorage.ValueCreator creator,
            Operation<RotatingSectionStorage> original
    ) {
        // Only the creator is replaced: radius, minY and maxY reach the vanilla constructor
        // unchanged, and the same values are also given to plannedCreator.
        return original.call(radius, minY, maxY, PortalViewAreas.plannedCreator(radius, minY, maxY, creator));
    }
}
