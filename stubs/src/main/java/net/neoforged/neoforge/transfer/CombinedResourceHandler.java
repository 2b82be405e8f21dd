// Stand-in for NeoForge's net.neoforged.neoforge.transfer.CombinedResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class CombinedResourceHandler<T> implements ResourceHandler<T> {
    private final java.util.List<? extends ResourceHandler<T>> parts;

    public CombinedResourceHandler(java.util.List<? extends ResourceHandler<T>> parts) { this.parts = java.util.List.copyOf(parts); }

    /** The part holding overall slot {@code index}, and the slot within it. */
    private int[] locate(int index) {
        for (int p = 0; p < parts.size(); p++) {
            int n = parts.get(p).size();
            if (index < n) return new int[] {p, index};
            index -= n;
        }
        throw new IndexOutOfBoundsException(index);
    }

    @Override public int size() { int n = 0; for (ResourceHandler<T> h : parts) n += h.size(); return n; }
    @Override public T getResource(int index) { int[] at = locate(index); return parts.get(at[0]).getResource(at[1]); }
    @Override public long getAmountAsLong(int index) { int[] at = locate(index); return parts.get(at[0]).getAmountAsLong(at[1]); }
    @Override public long getCapacityAsLong(int index, T resource) { int[] at = locate(index); return parts.get(at[0]).getCapacityAsLong(at[1], resource); }
    @Override public boolean isValid(int index, T resource) { int[] at = locate(index); return parts.get(at[0]).isValid(at[1], resource); }
    @Override public int insert(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { int[] at = locate(index); return parts.get(at[0]).insert(at[1], resource, amount, transaction); }
    @Override public int extract(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { int[] at = locate(index); return parts.get(at[0]).extract(at[1], resource, amount, transaction); }
}
