// Stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick: only what this project calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A block or fluid tick due at a game tick, ordered by priority and then by when it was scheduled. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
}
