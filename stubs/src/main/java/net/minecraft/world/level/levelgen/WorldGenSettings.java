// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings: only what this project calls.
package net.minecraft.world.level.levelgen;

/** How the world was set up to generate: its options (the seed). */
public record WorldGenSettings(WorldOptions options) {
}
