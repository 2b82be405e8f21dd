// Stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: only what this project calls.
package net.minecraft.world.ticks;

/** How early in its game tick a scheduled tick runs. */
public enum TickPriority {
    EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW
}
