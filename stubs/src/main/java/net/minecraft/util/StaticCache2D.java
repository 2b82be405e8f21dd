// Stand-in for Minecraft's net.minecraft.util.StaticCache2D: only what this project calls.
package net.minecraft.util;

public class StaticCache2D<T> {
    /** Makes one cell's value from the source cell at (x, z). */
    @FunctionalInterface
    public interface MappingFunction<T, R> {
        R apply(T value, int x, int z);
    }
    private final int minX;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final Object[] cells;
    public StaticCache2D() { this(0, 0, 0, 0, new Object[0]); }
    private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Object[] cells) { this.minX = minX; this.minZ = minZ; this.sizeX = sizeX; this.sizeZ = sizeZ; this.cells = cells; }
    @SuppressWarnings("unchecked")
    public T get(int x, int z) { int i = (z - minZ) * sizeX + (x - minX); return i < 0 || i >= cells.length ? null : (T) cells[i]; }
    /** A new cache of the same shape, each cell mapped through {@code function}. */
    @SuppressWarnings("unchecked")
    public <R> StaticCache2D<R> map(MappingFunction<T, R> function) {
        Object[] mapped = new Object[cells.length];
        for (int i = 0; i < cells.length; i++) mapped[i] = function.apply((T) cells[i], minX + i % Math.max(1, sizeX), minZ + i / Math.max(1, sizeX));
        return new StaticCache2D<>(minX, minZ, sizeX, sizeZ, mapped);
    }
}
