/*
 * Accessor exposing a server clock instance's private map of time markers, keyed by the marker's
 * resource key.
 */
package com.melnevex.core.mixin.time;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ServerClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerClockManager.ServerClockInstance.class)
public interface ServerClockInstanceAccess {
    @Accessor("timeMarkers")
    Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> melnevex$timeMarkers();
}
