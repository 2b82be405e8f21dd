/*
 * Exposes a setter for the rotating section storage's private centerSectionPos, so client code can
 * replace the center without the storage's own methods.
 */
package com.melnevex.portals.mixin.wrap;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The section storage's center, settable directly. */
@Mixin(RotatingSectionStorage.class)
public interface WrapRotatingStorageAccess {
    @Accessor("centerSectionPos")
    void melnevex$setCenter(SectionPos center);
}
