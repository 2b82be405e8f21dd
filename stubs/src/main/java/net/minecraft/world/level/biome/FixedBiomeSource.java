// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource: only what this project calls.
package net.minecraft.world.level.biome;

public class FixedBiomeSource {
}
