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
    VoxelShape(VoxelShape first, VoxelShape second) { this(false); boxes = new java.util.ArrayList<>(first.boxes); boxes.addAll(second.boxes); }
    /** Whether its boxes fill the whole block: each cell between their edges lies in one of them. */
    public boolean isFullBlock() {
        if (empty) return false;
        double[] xs = edges(b -> b.minX, b -> b.maxX), ys = edges(b -> b.minY, b -> b.maxY), zs = edges(b -> b.minZ, b -> b.maxZ);
        for (int i = 1; i < xs.length; i++) for (int j = 1; j < ys.length; j++) for (int k = 1; k < zs.length; k++) {
            double x = (xs[i - 1] + xs[i]) / 2, y = (ys[j - 1] + ys[j]) / 2, z = (zs[k - 1] + zs[k]) / 2;
            if (boxes.stream().noneMatch(b -> b.contains(x, y, z))) return false;
        }
        return true;
    }
    private double[] edges(java.util.function.ToDoubleFunction<net.minecraft.world.phys.AABB> min, java.util.function.ToDoubleFunction<net.minecraft.world.phys.AABB> max) {
        return java.util.stream.DoubleStream.concat(java.util.stream.DoubleStream.of(0, 1), boxes.stream().flatMapToDouble(b -> java.util.stream.DoubleStream.of(min.applyAsDouble(b), max.applyAsDouble(b)))).map(d -> Math.clamp(d, 0, 1)).distinct().sorted().toArray();
    }
}
