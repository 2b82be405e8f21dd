/*
 * Makes a SectionRenderDispatcher share its lock, staging buffer and heap map with other portal
 * dispatchers when it is built while PortalRenderPool reports joining. Each constructor hook asks
 * the pool for the shared object and passes along a factory that builds it the vanilla way. The
 * RETURN hook marks the dispatcher as pooled and tells the pool it joined. dispose checks that
 * mark, so shared resources are released only when leaving the pool allows it.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalRenderPool;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.StagingBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dispatchers built while {@link PortalRenderPool} is joining share its lock,
 * staging buffer and heaps.
 */
@Mixin(SectionRenderDispatcher.class)
abstract class SmoothDispatcherMixin {

    /**
     * Shadowed so that a pooled dispatcher can be closed by hand without running vanilla dispose.
     */
    @Shadow private volatile boolean closed;

    /** Whether this dispatcher joined the pool. */
    @Unique private boolean melnevex$pooled;

    @Shadow public abstract void clearCompileQueue();

    @WrapOperation(method = "<init>", at = @At(value = "NEW", target = "java/util/concurrent/locks/ReentrantLock"))
    private ReentrantLock melnevex$sharedLock(Operation<ReentrantLock> original) {
        // When not joining, the lock is built as usual and the pool is never touched.
        return PortalRenderPool.joining()
            ? PortalRenderPool.lock(() -> original.<ReentrantLock>call())
            : original.call();
    }

    /**
     * A pooled dispatcher gets the shared staging buffer, created with a 48 MiB size.
     */
    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/StagingBuffer;create(Ljava/lang/String;Lcom/mojang/renderpearl/api/device/GpuDevice;I)Lcom/mojang/blaze3d/vertex/StagingBuffer;")
    )
    private StagingBuffer melnevex$sharedStaging(String label, GpuDevice device, int bytes, Operation<StagingBuffer> original) {
        // 50331648 is 48 × 1024 × 1024 bytes. The shared buffer ignores the size this constructor
        // asked for, and its label gets a Portal prefix.
        return PortalRenderPool.joining()
            ? PortalRenderPool.staging(() -> original.call("Portal " + label, device, 50331648))
            : original.call(label, device, bytes);
    }

    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;makeEnumMap(Ljava/lang/Class;Ljava/util/function/Function;)Ljava/util/Map;")
    )
    private Map melnevex$sharedHeaps(Class type, Function factory, Operation<Map> original) {
        // The heap map from Util.makeEnumMap is swapped for the pool's shared map. The given type
        // and factory only build a map if the pool calls the supplier.
        return PortalRenderPool.joining()
            ? PortalRenderPool.uberBuffers(() -> original.<Map>call(type, factory))
            : original.call(type, factory);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void melnevex$joinPool(CallbackInfo callback) {
        // melnevex$pooled is set only here. A dispatcher built outside a joining window is
        // therefore never treated as pooled on dispose.
        if (PortalRenderPool.joining()) {
            melnevex$pooled = true;
            PortalRenderPool.joined();
        }
    }

    /**
     * A pooled dispatcher runs the normal dispose only when leaving the pool
     * allows it; otherwise it is just closed and its queue cleared, leaving the
     * shared resources alone.
     */
    @Inject(method = "dispose", at = @At("HEAD"), cancellable = true)
    private void melnevex$leavePool(CallbackInfo callback) {
        if (!melnevex$pooled) return;
        // The mark is cleared first, so a second dispose call goes straight to the vanilla path
        // instead of leaving the pool twice.
        melnevex$pooled = false;

        // When leave() returns true, the vanilla dispose runs and releases the shared resources
        // along with this dispatcher.
        if (PortalRenderPool.leave()) {
            return;
        }

        // Setting closed and clearing the compile queue covers this dispatcher's own shutdown. The
        // shared lock, buffer and heaps are left for any other pooled dispatchers.
        closed = true;
        clearCompileQueue();
        callback.cancel();
    }
}
