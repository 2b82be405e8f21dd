package com.melnevex.portals.mixin.smooth;

import java.util.concurrent.Future;

import net.minecraft.client.renderer.SectionOcclusionGraph;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the occlusion graph's full update task and its full update flag.
 */
@Mixin(SectionOcclusionGraph.class)
public interface SmoothOcclusionGraphAccess {

    /**
     * Read-only access, used to tell whether the graph is still rebuilding.
     */
    @Accessor("fullUpdateTask")
    Future<?> melnevex$smoothFullUpdateTask();

    @Accessor("needsFullUpdate")
    boolean melnevex$smoothNeedsFullUpdate();
}
