// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: only what this project calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}
