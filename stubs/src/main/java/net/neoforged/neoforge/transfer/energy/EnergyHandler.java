// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.EnergyHandler: only what this project calls.
package net.neoforged.neoforge.transfer.energy;

public interface EnergyHandler {
    long getAmountAsLong();

    long getCapacityAsLong();

    /** Inserts up to {@code amount}; returns what was accepted. */
    int insert(int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction);

    /** Extracts up to {@code amount}; returns what was taken. */
    int extract(int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction);
}
