// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.Transaction: only what this project calls.
package net.neoforged.neoforge.transfer.transaction;

public class Transaction implements TransactionContext, AutoCloseable {
    private final java.util.List<Runnable> undo = new java.util.ArrayList<>();
    private boolean committed;

    public static Transaction openRoot() { return new Transaction(); }

    @Override
    public void onRollback(Runnable action) { undo.add(action); }

    public void commit() { committed = true; undo.clear(); }

    /** Closing without a commit rolls every change back, newest first. */
    @Override
    public void close() {
        if (!committed) {
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        }
        undo.clear();
    }
}
