// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what this project calls.
package net.minecraft.world.level.biome;

public class BiomeSource {
}
