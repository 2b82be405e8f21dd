// Stand-in for NeoForge's net.neoforged.neoforge.transfer.ResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);
}
