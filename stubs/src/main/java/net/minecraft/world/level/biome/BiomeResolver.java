// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at a quart position (a 4-block cell). */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
