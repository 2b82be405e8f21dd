// Stand-in for Minecraft's net.minecraft.client.RotatingSectionStorage: only what this project calls.
package net.minecraft.client;

public class RotatingSectionStorage<T> implements Iterable<T> {
    /** A grid entry that knows its section. */
    public interface Value {
        long getSectionNode();
    }
    /** Makes the entry for a grid slot. */
    @FunctionalInterface
    public interface ValueCreator<V> {
        V create(int index, long node);
    }
    private Object[] nodes = new Object[0];
    private net.minecraft.core.SectionPos center = net.minecraft.core.SectionPos.of(Integer.MIN_VALUE, 0, Integer.MIN_VALUE);
    private int radius;
    private int height;
    public RotatingSectionStorage() { }
    public RotatingSectionStorage(int radius, int height) { this.radius = radius; this.height = height; }
    public net.minecraft.core.SectionPos centerSectionPos() { return center; }
    public int radius() { return radius; }
    public int height() { return height; }
    public void setCenter(net.minecraft.core.SectionPos center) { this.center = center; }
    private final java.util.List<T> sections = new java.util.ArrayList<>();

    @Override
    public java.util.Iterator<T> iterator() {
        return sections.iterator();
    }
}
