/*
 * Passes a wrapped chunk map's tile on to the neighbor cache of each generation task created with
 * it. Code that reads the cache through Wrapped then sees the same tile as the map.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.GeneratingChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the chunk map's tile on to the generation task's neighbor cache. */
@Mixin(ChunkGenerationTask.class)
public abstract class WrapGenerationTaskMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$tagCache(
            final GeneratingChunkMap chunkMap,
            final ChunkStatus targetStatus,
            final ChunkPos position,
            final StaticCache2D<GenerationChunkHolder> cache,
            final CallbackInfo callbackInfo) {
        final WrapTile tile = Wrapped.of(chunkMap);
        // Only a non-null tile is written, so a cache in an unwrapped level keeps whatever it
        // already held. The cast assumes the cache object implements Wrapped at runtime.
        if (tile != null) {
            ((Wrapped) (Object) cache).melnevex$setWrap(tile);
        }
    }
}
