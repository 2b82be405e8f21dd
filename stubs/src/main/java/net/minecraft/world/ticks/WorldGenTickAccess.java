// Stand-in for Minecraft's net.minecraft.world.ticks.WorldGenTickAccess: only what this project calls.
package net.minecraft.world.ticks;

public class WorldGenTickAccess<T> {
}
