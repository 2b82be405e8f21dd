// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what this project calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private java.util.List<net.minecraft.world.phys.AABB> boxes = java.util.List.of();
    public VoxelShape(boolean empty, net.minecraft.world.phys.AABB box) { this(empty); this.boxes = java.util.List.of(box); }
    public java.util.List<net.minecraft.world.phys.AABB> toAabbs() { return boxes; }
    /** The shape's top along an axis at a point of the other two; a full block tops at 1, an empty shape has none. */
    public double max(net.minecraft.core.Direction.Axis axis, double a, double b) { return empty ? Double.NEGATIVE_INFINITY : 1.0; }
    private final boolean empty;
    public VoxelShape(boolean empty) { this.empty = empty; }
    public boolean isEmpty() { return empty; }
}
