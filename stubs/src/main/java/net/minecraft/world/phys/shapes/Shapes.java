// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what this project calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
    /** Whether two faces together cover the whole side; the stand-in's shapes are whole blocks or empty. */
    public static boolean faceShapeOccludes(VoxelShape first, VoxelShape second) { return !first.isEmpty() || !second.isEmpty(); }
    /** The shape turned to each horizontal facing; the stand-in keeps one shape for all four. */
    public static java.util.Map<net.minecraft.core.Direction, VoxelShape> rotateHorizontal(VoxelShape shape) { java.util.Map<net.minecraft.core.Direction, VoxelShape> out = new java.util.EnumMap<>(net.minecraft.core.Direction.class); for (net.minecraft.core.Direction d : new net.minecraft.core.Direction[] {net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST}) out.put(d, shape); return out; }
    /** The shapes together: the boxes of those not empty. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) { VoxelShape out = first; for (VoxelShape o : others) if (!o.isEmpty()) out = out.isEmpty() ? o : new VoxelShape(out, o); return out; }
    private static final VoxelShape BLOCK = new VoxelShape(false, new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(true);
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }
}
