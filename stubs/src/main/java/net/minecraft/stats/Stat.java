// Stand-in for Minecraft's net.minecraft.stats.Stat: only what this project calls.
package net.minecraft.stats;

public class Stat<T> {
}
