// Stand-in for Minecraft's net.minecraft.stats.Stats: only what this project calls.
package net.minecraft.stats;

public class Stats {
    public static final StatType<net.minecraft.resources.Identifier> CUSTOM = new StatType<>();
    public static final net.minecraft.resources.Identifier TIME_SINCE_REST = net.minecraft.resources.Identifier.withDefaultNamespace("time_since_rest");
}
