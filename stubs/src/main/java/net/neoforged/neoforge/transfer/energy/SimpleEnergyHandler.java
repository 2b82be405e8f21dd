// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler: only what this project calls.
package net.neoforged.neoforge.transfer.energy;

public class SimpleEnergyHandler implements EnergyHandler {
    private final int capacity;
    private int amount;

    public SimpleEnergyHandler(int capacity) {
        this.capacity = capacity;
    }

    @Override public long getAmountAsLong() { return amount; }
    @Override public long getCapacityAsLong() { return capacity; }

    @Override
    public int insert(int want, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int moved = Math.max(0, Math.min(want, capacity - amount));
        amount += moved;
        transaction.onRollback(() -> amount -= moved);
        return moved;
    }

    @Override
    public int extract(int want, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        int moved = Math.max(0, Math.min(want, amount));
        amount -= moved;
        transaction.onRollback(() -> amount += moved);
        return moved;
    }
}
