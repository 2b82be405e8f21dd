// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what this project calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public static VoxelShape or(VoxelShape first, VoxelShape... others) { if (!first.isEmpty()) return first; for (VoxelShape o : others) if (!o.isEmpty()) return o; return first; }
    private static final VoxelShape BLOCK = new VoxelShape(false);
    private static final VoxelShape EMPTY = new VoxelShape(true);
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }
}
