// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings: only what this project calls.
package net.minecraft.world.level.levelgen.flat;

/** The layers of a flat world; the stand-in carries none. */
public class FlatLevelGeneratorSettings {
}
