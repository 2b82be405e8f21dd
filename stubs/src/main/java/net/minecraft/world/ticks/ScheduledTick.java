// Stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick: only what this project calls.
package net.minecraft.world.ticks;

public class ScheduledTick<T> {
}
