// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.TransactionContext: only what this project calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Runs {@code undo} if the transaction this belongs to is closed without being committed. */
    void onRollback(Runnable undo);
}
