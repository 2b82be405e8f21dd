// Stand-in for Minecraft's net.minecraft.world.level.redstone.ExperimentalRedstoneUtils: only what this project calls.
package net.minecraft.world.level.redstone;

public class ExperimentalRedstoneUtils {
}
