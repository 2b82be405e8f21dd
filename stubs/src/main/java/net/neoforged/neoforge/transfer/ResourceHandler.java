// Stand-in for NeoForge's net.neoforged.neoforge.transfer.ResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

/**
 * Per-slot insert and extract default to moving nothing here; in NeoForge a handler must implement
 * them itself.
 */
public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);

    /** Whether {@code resource} may go into slot {@code index} at all. */
    default boolean isValid(int index, T resource) { return true; }

    /** Puts up to {@code amount} into one slot; returns how much went in. */
    default int insert(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { return 0; }

    /** Takes up to {@code amount} of {@code resource} out of one slot; returns how much came out. */
    default int extract(int index, T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) { return 0; }

    /** Puts up to {@code amount} into the slots in order. */
    default int insert(T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int done = 0;
        for (int i = 0; i < size() && done < amount; i++) done += insert(i, resource, amount - done, transaction);
        return done;
    }

    /** Takes up to {@code amount} of {@code resource} from the slots in order. */
    default int extract(T resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int done = 0;
        for (int i = 0; i < size() && done < amount; i++) done += extract(i, resource, amount - done, transaction);
        return done;
    }

    default int getAmountAsInt(int index) { return (int) Math.min(Integer.MAX_VALUE, getAmountAsLong(index)); }
}
