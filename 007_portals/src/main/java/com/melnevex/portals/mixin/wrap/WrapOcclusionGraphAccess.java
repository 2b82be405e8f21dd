/*
 * Exposes the occlusion graph's private full-update task for reading and replacing, and its
 * needs-full-update flag for reading only.
 */
package com.melnevex.portals.mixin.wrap;

import java.util.concurrent.Future;

import net.minecraft.client.renderer.SectionOcclusionGraph;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The full-update task and its flag. */
@Mixin(SectionOcclusionGraph.class)
public interface WrapOcclusionGraphAccess {
    @Accessor("fullUpdateTask")
    Future<?> melnevex$fullUpdateTask();

    /**
     * There is no setter for needsFullUpdate; only the task can be replaced.
     */
    @Accessor("fullUpdateTask")
    void melnevex$setFullUpdateTask(Future<?> task);

    @Accessor("needsFullUpdate")
    boolean melnevex$needsFullUpdate();
}
