/*
 * Accessor exposing a Timeline's private map from each environment attribute to its attribute
 * track.
 */
package com.melnevex.core.mixin.time;

import java.util.Map;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.timeline.AttributeTrack;
import net.minecraft.world.timeline.Timeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Timeline.class)
public interface TimelineAccess {
    @Accessor("tracks")
    Map<EnvironmentAttribute<?>, AttributeTrack<?, ?>> melnevex$tracks();
}
