// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset: only what this project calls.
package net.minecraft.world.level.levelgen.flat;

public class FlatLevelGeneratorPreset {
}
