/*
 * Generates a getter for RenderSectionRegion's level field, so other code can read the client
 * level a region holds.
 */
package com.melnevex.portals.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSectionRegion.class)
public interface PortalSectionRegionAccess {
    @Accessor("level")
    ClientLevel melnevex$level();
}
