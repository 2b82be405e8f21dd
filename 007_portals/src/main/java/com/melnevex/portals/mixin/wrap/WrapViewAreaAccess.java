/*
 * Accessor interface applied to ViewArea that returns its private sections field, the rotating
 * storage of render sections, to callers outside the class.
 */
package com.melnevex.portals.mixin.wrap;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the view area's section storage. */
@Mixin(ViewArea.class)
public interface WrapViewAreaAccess {

    @Accessor("sections")
    RotatingSectionStorage<SectionRenderDispatcher.RenderSection> melnevex$sections();
}
