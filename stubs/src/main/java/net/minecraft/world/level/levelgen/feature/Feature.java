// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
