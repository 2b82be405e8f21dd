/*
 * Exposes the section update tracker's private storage of dirty states, so client code can reach
 * the rotating storage that holds them.
 */
package com.melnevex.portals.mixin.wrap;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.SectionUpdateTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The tracker's dirty-state storage. */
@Mixin(SectionUpdateTracker.class)
public interface WrapSectionUpdateTrackerAccess {
    @Accessor("storage")
    RotatingSectionStorage<SectionUpdateTracker.SectionDirtyState> melnevex$storage();
}
