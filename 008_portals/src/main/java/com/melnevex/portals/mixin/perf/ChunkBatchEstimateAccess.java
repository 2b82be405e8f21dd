package com.melnevex.portals.mixin.perf;

import net.minecraft.client.multiplayer.ChunkBatchSizeCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the client batch estimator's current per-chunk decode estimate.
 */
@Mixin(ChunkBatchSizeCalculator.class)
public interface ChunkBatchEstimateAccess {
    /**
     * The accessor name must match the estimator's private field exactly; the value is an estimate
     * in nanoseconds, read as is.
     */
    @Accessor("aggregatedNanosPerChunk")
    double melnevex$nanosPerChunk();
}
