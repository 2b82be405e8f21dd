// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: only what this project calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
