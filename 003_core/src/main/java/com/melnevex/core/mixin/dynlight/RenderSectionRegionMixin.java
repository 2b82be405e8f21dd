/*
 * Overrides brightness lookups while section meshes are built. Block light is routed through
 * DynamicLights.bakedBlockLight for the region's level, so the extra light ends up baked into the
 * mesh; every other layer passes through unchanged.
 */
package com.melnevex.core.mixin.dynlight;

import com.melnevex.core.client.light.DynamicLights;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Bakes dynamic block light into the section meshes. */
@Mixin(RenderSectionRegion.class)
public abstract class RenderSectionRegionMixin implements BlockAndTintGetter {

    /**
     * The region's client level, which bakedBlockLight needs to resolve dynamic light at pos.
     */
    @Shadow
    @Final
    private ClientLevel level;

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        // Reads the light engine's stored value first; the dynamic adjustment is layered on top of
        // it rather than replacing the lookup.
        final int value = this.getLightEngine().getLayerListener(layer).getLightValue(pos);
        return layer == LightLayer.BLOCK
                ? DynamicLights.bakedBlockLight(this.level, pos, value)
                : value;
    }
}
