// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only what this project calls.
package net.minecraft.world.ticks;

/** A level's scheduled block or fluid ticks. */
public class LevelTicks<T> {
}
