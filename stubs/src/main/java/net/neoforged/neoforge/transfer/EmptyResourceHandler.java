// Stand-in for NeoForge's net.neoforged.neoforge.transfer.EmptyResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class EmptyResourceHandler<T> implements ResourceHandler<T> {
    private static final EmptyResourceHandler<?> INSTANCE = new EmptyResourceHandler<>();

    @SuppressWarnings("unchecked")
    public static <T> ResourceHandler<T> instance() { return (ResourceHandler<T>) INSTANCE; }

    @Override public int size() { return 0; }
    @Override public T getResource(int index) { throw new IndexOutOfBoundsException(index); }
    @Override public long getAmountAsLong(int index) { return 0; }
    @Override public long getCapacityAsLong(int index, T resource) { return 0; }
}
