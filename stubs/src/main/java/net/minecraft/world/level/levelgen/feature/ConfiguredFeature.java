// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

/** A feature with its configuration, as the configured feature registry holds it. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
}
