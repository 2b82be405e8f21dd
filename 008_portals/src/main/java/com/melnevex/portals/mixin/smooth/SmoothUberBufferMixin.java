/*
 * When an UberGpuBuffer finishes constructing, it asks PortalRenderPool whether it is joining the
 * pool, lets the pool replace its per-heap size, and registers itself with that flag. Afterwards
 * the buffer answers the pool's Heaps queries with its live heap count and its heap size.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalRenderPool;
import com.mojang.blaze3d.vertex.TlsfAllocator;
import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("AddedMixinMembersNamePattern")
@Mixin(UberGpuBuffer.class)
abstract class SmoothUberBufferMixin implements PortalRenderPool.Heaps {
    /**
     * Mutable lifts the final modifier so the constructor hook may overwrite heapSize after the
     * vanilla constructor has set it.
     */
    @Mutable
    @Shadow
    @Final
    private int heapSize;
    @Shadow
    @Final
    private List<Pair<TlsfAllocator, UberGpuBuffer.UberGpuBufferHeap>> nodes;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void melnevex$poolHeapSize(CallbackInfo callback) {
        // joining() is read before heapSize changes, and the flag is passed to track rather than
        // asked for a second time.
        boolean pooled = PortalRenderPool.joining();
        heapSize = PortalRenderPool.heapSize(heapSize);
        PortalRenderPool.track(this, pooled);
    }

    @Override
    public int melnevex$smoothHeapCount() {
        // The count is read live from nodes, so it follows heaps as the buffer adds or removes
        // them.
        return nodes.size();
    }

    @Override
    public int melnevex$smoothHeapBytes() {
        return heapSize;
    }
}
