// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: only what this project calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
