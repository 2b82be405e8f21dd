/*
 * Mixin accessor that exposes ChunkSkyLightSources' private minY field and its private set and
 * findLowestSourceY methods.
 */
package com.melnevex.core.mixin.light;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes private members of {@link ChunkSkyLightSources}. */
@Mixin(ChunkSkyLightSources.class)
public interface ChunkSkyLightSourcesAccess {

    /**
     * Returns the minY field.
     */
    @Accessor("minY")
    int melnevex$minY();

    /**
     * Calls the private set method with the given index and y.
     */
    @Invoker("set")
    void melnevex$set(int index, int y);

    /**
     * Calls the private findLowestSourceY method.
     */
    @Invoker("findLowestSourceY")
    int melnevex$findLowestSourceY(ChunkAccess chunk, int x, int z, int topY);
}
