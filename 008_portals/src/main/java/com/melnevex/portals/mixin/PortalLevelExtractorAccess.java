/*
 * Exposes private members of LevelExtractor to portal code through Mixin-generated methods: an
 * invoker for setSectionDirty, and getters or setters for the section update tracker, the previous
 * camera rotation and two flags. Callers reach them by casting a LevelExtractor instance to this
 * interface.
 */
package com.melnevex.portals.mixin;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessors into {@link LevelExtractor}'s private state.
 */
@Mixin(LevelExtractor.class)
public interface PortalLevelExtractorAccess {

    @Invoker("setSectionDirty")
    void melnevex$setSectionDirty(int sx, int sy, int sz, boolean adjacentOnly);

    /**
     * This getter and the setter below bind to the same sectionUpdateTracker field, so a tracker
     * can be read, swapped out and later put back; the read may return null.
     */
    @Accessor("sectionUpdateTracker")
    @Nullable
    SectionUpdateTracker melnevex$smoothTracker();

    @Accessor("sectionUpdateTracker")
    void melnevex$smoothSetTracker(SectionUpdateTracker tracker);

    @Accessor("prevCamRotX")
    void melnevex$setPrevCamRotX(double v);

    @Accessor("prevCamRotY")
    void melnevex$setPrevCamRotY(double v);

    @Accessor("shouldInvalidateCompiledGeometry")
    void melnevex$smoothSetInvalidateGeometry(boolean v);

    @Accessor("shouldResetLevelRenderData")
    void melnevex$smoothSetResetRenderData(boolean v);
}
