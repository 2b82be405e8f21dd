// Stand-in for Minecraft's net.minecraft.core.NonNullList: only what this project calls.
package net.minecraft.core;

public class NonNullList<T> extends java.util.AbstractList<T> {
    private final java.util.List<T> list;
    private final T defaultValue;
    protected NonNullList(java.util.List<T> list, T defaultValue) { this.list = list; this.defaultValue = defaultValue; }
    public static <E> NonNullList<E> create() { return new NonNullList<>(new java.util.ArrayList<>(), null); }
    /**
     * The game rejects a null default here; this stub does not, and gives a fixed-size list of
     * nulls.
     */
    @SuppressWarnings("unchecked") public static <E> NonNullList<E> withSize(int size, E defaultValue) { Object[] values = new Object[size]; java.util.Arrays.fill(values, defaultValue); return new NonNullList<>(java.util.Arrays.asList((E[]) values), defaultValue); }
    @Override public T get(int index) { return list.get(index); }
    @Override public T set(int index, T value) { return list.set(index, java.util.Objects.requireNonNull(value)); }
    @Override public void add(int index, T value) { list.add(index, java.util.Objects.requireNonNull(value)); }
    @Override public T remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (defaultValue == null) { list.clear(); } else { for (int i = 0; i < size(); i++) list.set(i, defaultValue); } }
}
