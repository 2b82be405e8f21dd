// Stand-in for Minecraft's net.minecraft.stats.Stats: only what this project calls.
package net.minecraft.stats;

public class Stats {
}
