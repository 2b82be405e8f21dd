/*
 * Attaches a portal entry to each LevelRenderer and uses it when invalidateCompiledGeometry
 * rebuilds sections. The whole rebuild is wrapped in PortalRenderPool.beginDispatcher and
 * endDispatcher, so any dispatcher built inside it joins the pool only when an entry is set. The
 * ViewArea built in the same call is sized from the entry's view shape when there is one.
 * Renderers without an entry keep vanilla behaviour.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.client.PortalRenderPool;
import com.melnevex.portals.client.PortalViewAreas;
import com.melnevex.portals.client.PortalViewShape;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds a renderer's portal entry. When the geometry is rebuilt, a portal
 * renderer gets a pooled dispatcher and a view area sized to its view shape.
 */
@Mixin(LevelRenderer.class)
abstract class SmoothLevelRendererMixin implements PortalViewAreas.RendererHolder {

    /**
     * Null for an ordinary renderer. The field is volatile, so a value set on one thread is seen
     * by later reads on another.
     */
    @Unique private volatile PortalViewAreas.@Nullable Entry melnevex$smoothEntry;

    @Override
    public PortalViewAreas.@Nullable Entry melnevex$smoothEntry() {
        return melnevex$smoothEntry;
    }

    @Override
    public void melnevex$setSmoothEntry(PortalViewAreas.@Nullable Entry entry) {
        melnevex$smoothEntry = entry;
    }

    /**
     * Dispatchers built during the rebuild join the pool only if this renderer has a portal entry.
     */
    @WrapMethod(method = "invalidateCompiledGeometry")
    private void melnevex$pooledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors, Operation<Void> original) {
        // beginDispatcher returns the flag that was in force before. Nested rebuilds therefore
        // restore the outer state instead of clearing it.
        boolean previous = PortalRenderPool.beginDispatcher(melnevex$smoothEntry != null);
        try {
            original.call(level, options, camera, blockColors);
        } finally {
            // Restoring in finally keeps the pool out of joining mode if the rebuild throws.
            // Otherwise dispatchers built later would wrongly join the pool.
            PortalRenderPool.endDispatcher(previous);
        }
    }

    /** A portal renderer with a view shape gets a view area built from that shape. */
    @WrapOperation(
        method = "invalidateCompiledGeometry",
        at = @At(value = "NEW", target = "net/minecraft/client/renderer/ViewArea")
    )
    private ViewArea melnevex$shapedGrid(SectionRenderDispatcher dispatcher, int lowY, int highY, int lowSectionY, int highSectionY, int size, SectionOcclusionGraph graph, Operation<ViewArea> original) {
        // The volatile field is read once into a local, so the shape lookup and adopt both see the
        // same entry.
        PortalViewAreas.Entry entry = melnevex$smoothEntry;
        PortalViewShape shape = PortalViewAreas.shapeFor(entry, size);

        // A null shape or a null entry leaves every vanilla argument untouched.
        if (shape == null || entry == null) {
            return original.call(dispatcher, lowY, highY, lowSectionY, highSectionY, size, graph);
        }

        // Only the dispatcher and the graph come from the original call. The Y bounds, section
        // bounds and radius all come from the shape, and adopt then ties the new area to the
        // entry.
        ViewArea viewArea = original.call(dispatcher, shape.minBlockY(), shape.maxBlockY(), shape.minSectionY(), shape.maxSectionY(), shape.radius(), graph);
        PortalViewAreas.adopt(viewArea, shape, entry);
        return viewArea;
    }
}
