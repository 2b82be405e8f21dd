/*
 * Implements ClientWrapShift.Movable for a section dirty state by overwriting its stored packed
 * section node; nothing else in the state changes.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.client.ClientWrapShift;

import net.minecraft.client.SectionUpdateTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Re-keying a dirty state is a node write. */
@Mixin(SectionUpdateTracker.SectionDirtyState.class)
public abstract class WrapSectionDirtyStateMixin implements ClientWrapShift.Movable {
    @Shadow
    private long sectionNode;

    @Override
    public void melnevex$moveTo(final long newNode) {
        this.sectionNode = newNode;
    }
}
