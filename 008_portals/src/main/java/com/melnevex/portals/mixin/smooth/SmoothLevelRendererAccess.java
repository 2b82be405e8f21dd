/*
 * A setter for LevelRenderer's viewArea field, used by casting a LevelRenderer to this interface.
 */
package com.melnevex.portals.mixin.smooth;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the renderer's view area be replaced.
 */
@Mixin(LevelRenderer.class)
public interface SmoothLevelRendererAccess {

    /**
     * An Accessor method that takes one argument and returns void is generated as a field setter,
     * not a getter.
     */
    @Accessor("viewArea")
    void melnevex$smoothSetViewArea(ViewArea viewArea);
}
