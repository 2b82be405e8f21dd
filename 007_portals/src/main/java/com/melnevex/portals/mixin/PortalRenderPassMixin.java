/*
 * Counts GPU draw calls for PortalRenderDiagnostics by hooking each draw entry point of
 * FrontendRenderPass at its start. Every hook first calls markDrawMixinApplied, so the record that
 * the hooks are in place is made before any counting. Plain and indexed draws pass their vertex or
 * index count. The indirect forms and the three multi-draw forms that take parameter buffers pass
 * only their draw count. The terrain multi-draw and the batched draw sum index counts themselves,
 * so they check enabled() first and skip that loop when diagnostics are off.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalRenderDiagnostics;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import java.nio.IntBuffer;
import java.util.Collection;

import org.lwjgl.PointerBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FrontendRenderPass.class)
public abstract class PortalRenderPassMixin {
    @Inject(method = "drawIndexed", at = @At("HEAD"))
    private void melnevex$countIndexedDraw(
            int indexCount,
            int instanceCount,
            int firstIndex,
            int baseVertex,
            int firstInstance,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // One call is counted by its index count; instance count and offsets are not recorded.
        PortalRenderDiagnostics.drawIndexed(indexCount);
    }

    @Inject(method = "draw", at = @At("HEAD"))
    private void melnevex$countDraw(
            int vertexCount,
            int instanceCount,
            int firstVertex,
            int firstInstance,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // Only the vertex count is recorded; instancing and offsets are ignored.
        PortalRenderDiagnostics.draw(vertexCount);
    }

    @Inject(method = "multiDrawIndexed(Lorg/lwjgl/PointerBuffer;Ljava/nio/IntBuffer;Ljava/nio/IntBuffer;I)V", at = @At("HEAD"))
    private void melnevex$countTerrainDraw(
            PointerBuffer indices,
            IntBuffer counts,
            IntBuffer vertices,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        if (!PortalRenderDiagnostics.enabled()) {
            return;
        }
        int totalIndices = 0;
        // A null counts buffer is reported as zero indices, but the draw count is still passed
        // through.
        if (counts != null) {
            // Sum only the counts that belong to this call, bounded by the buffer's capacity.
            int pairs = Math.min(Math.max(drawCount, 0), counts.capacity());
            for (int index = 0; index < pairs; index++) {
                // Absolute get(index) reads leave the buffer's position unchanged, so the vanilla
                // code that follows sees the buffer as it was.
                totalIndices += counts.get(index);
            }
        }
        PortalRenderDiagnostics.terrainDraw(drawCount, totalIndices);
    }

    @Inject(method = "drawMultipleIndexed", at = @At("HEAD"))
    private void melnevex$countBatchedTerrain(
            Collection<?> draws,
            GpuBuffer indexBuffer,
            IndexType indexType,
            Collection<String> dynamicUniforms,
            Object paramsBuffer,
            CallbackInfo callback) {
        // Only the applied marker is set at the start; counting happens in the RETURN hook below.
        PortalRenderDiagnostics.markDrawMixinApplied();
    }

    /**
     * Counting at RETURN means it runs only after the vanilla call returns normally; if that call
     * throws, nothing is recorded.
     */
    @Inject(method = "drawMultipleIndexed", at = @At("RETURN"))
    private void melnevex$countBatchedTerrainDone(
            Collection<?> draws,
            GpuBuffer indexBuffer,
            IndexType indexType,
            Collection<String> dynamicUniforms,
            Object paramsBuffer,
            CallbackInfo callback) {
        if (!PortalRenderDiagnostics.enabled()) {
            return;
        }
        // batches is the collection size, including entries that are not RenderPass.Draw; three
        // entries where one is another type give batches 3, with index counts summed from only
        // two.
        int batches = draws == null ? 0 : draws.size();
        int totalIndices = 0;
        if (draws != null) {
            for (Object value : draws) {
                // The collection is untyped here, so entries are matched by pattern, and entries
                // that don't match add no indices.
                if (value instanceof RenderPass.Draw<?> typed) {
                    totalIndices += typed.indexCount();
                }
            }
        }
        PortalRenderDiagnostics.batchedTerrainDraw(batches, totalIndices);
    }

    @Inject(method = "multiDrawIndexed(Ljava/nio/IntBuffer;III)V", at = @At("HEAD"))
    private void melnevex$countIndexedMultiDraw(
            IntBuffer drawParameters,
            int instanceCount,
            int firstInstance,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // Indexed and non-indexed multi-draws share the multiDraw counter, so the two kinds cannot
        // be told apart in the totals.
        PortalRenderDiagnostics.multiDraw(drawCount);
    }

    @Inject(method = "drawIndexedIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V", at = @At("HEAD"))
    private void melnevex$countIndexedIndirect(
            GpuBufferSlice commandBuffer,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // The command buffer slice is not read, so the indices drawn by indirect calls are not
        // known here, only how many draws were issued.
        PortalRenderDiagnostics.indirectDraw(drawCount);
    }

    @Inject(method = "drawIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V", at = @At("HEAD"))
    private void melnevex$countIndirect(
            GpuBufferSlice commandBuffer,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // Uses the same indirectDraw counter as the indexed indirect form above.
        PortalRenderDiagnostics.indirectDraw(drawCount);
    }

    @Inject(method = "multiDraw(Ljava/nio/IntBuffer;III)V", at = @At("HEAD"))
    private void melnevex$countMultiDraw(
            IntBuffer drawParameters,
            int instanceCount,
            int firstInstance,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        PortalRenderDiagnostics.multiDraw(drawCount);
    }

    @Inject(method = "multiDraw(Ljava/nio/IntBuffer;Ljava/nio/IntBuffer;I)V", at = @At("HEAD"))
    private void melnevex$countMultiDrawSplit(
            IntBuffer firstVertices,
            IntBuffer vertexCounts,
            int drawCount,
            CallbackInfo callback) {
        PortalRenderDiagnostics.markDrawMixinApplied();
        // The split form's vertex buffers are ignored; only drawCount is counted.
        PortalRenderDiagnostics.multiDraw(drawCount);
    }

}
