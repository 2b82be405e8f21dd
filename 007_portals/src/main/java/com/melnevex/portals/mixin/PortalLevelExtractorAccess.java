/*
 * Exposes LevelExtractor's private section-dirty method, plus setters for its previous camera
 * rotation fields, through generated accessor methods that other code can call.
 */
package com.melnevex.portals.mixin;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelExtractor.class)
public interface PortalLevelExtractorAccess {
    @Invoker("setSectionDirty")
    void melnevex$setSectionDirty(int x, int y, int z, boolean reRenderOnMainThread);

    @Accessor("prevCamRotX")
    void melnevex$setPrevCamRotX(double value);

    @Accessor("prevCamRotY")
    void melnevex$setPrevCamRotY(double value);
}
