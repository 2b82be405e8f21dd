// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what this project calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
