// Stand-in for NeoForge's net.neoforged.neoforge.transfer.IndexModifier: only what this project calls.
package net.neoforged.neoforge.transfer;

/** Overwrites one slot of a handler with a resource and amount, bypassing its checks. */
@FunctionalInterface
public interface IndexModifier<T> {
    void set(int index, T resource, int amount);
}
