/*
 * Exposes the private map in DataLayerStorageMap, keyed by section position as a long and holding
 * each section's DataLayer.
 */
package com.melnevex.portals.mixin.perf;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to the light storage's internal section-position-to-data-layer map.
 */
@Mixin(DataLayerStorageMap.class)
public interface LightStorageMapAccess {
    /**
     * Returns the storage's own map rather than a copy.
     */
    @Accessor("map")
    Long2ObjectOpenHashMap<DataLayer> melnevex$map();
}
