// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: only what this project calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
}
