// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what this project calls.
package net.minecraft.world.level.biome;

/** Biome lookups with the zoom that smooths biome edges. */
public class BiomeManager {
    /** The seed the biome zoom uses, mixed from the level seed. */
    public static long obfuscateSeed(long seed) {
        // Not Minecraft's seed hash, which uses SHA-256.
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
