// Stand-in for NeoForge's net.neoforged.neoforge.transfer.DelegatingResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class DelegatingResourceHandler<T> implements ResourceHandler<T> {
    private final ResourceHandler<T> delegate;

    public DelegatingResourceHandler(ResourceHandler<T> delegate) { this.delegate = delegate; }

    public ResourceHandler<T> getDelegate() { return delegate; }
    @Override public int size() { return delegate.size(); }
    @Override public T getResource(int index) { return delegate.getResource(index); }
    @Override public long getAmountAsLong(int index) { return delegate.getAmountAsLong(index); }
    @Override public long getCapacityAsLong(int index, T resource) { return delegate.getCapacityAsLong(index, resource); }
    @Override public boolean isValid(int index, T resource) { return delegate.isValid(index, resource); }
    @Override public int insert(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { return delegate.insert(index, resource, amount, transaction); }
    @Override public int extract(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { return delegate.extract(index, resource, amount, transaction); }
}
