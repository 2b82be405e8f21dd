// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only what this project calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
