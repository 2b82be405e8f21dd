// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what this project calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
