// Stand-in for Minecraft's net.minecraft.world.level.redstone.ExperimentalRedstoneUtils: only what this project calls.
package net.minecraft.world.level.redstone;

public class ExperimentalRedstoneUtils {
    /** The orientation an update starts with; the stand-in's orientations carry nothing. */
    public static Orientation initialOrientation(net.minecraft.world.level.Level level, net.minecraft.core.Direction front, net.minecraft.core.Direction up) { return new Orientation(); }
}
