// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DebugLevelSource: only what this project calls.
package net.minecraft.world.level.levelgen;

public class DebugLevelSource {
}
