// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.TransactionContext: only what this project calls.
package net.neoforged.neoforge.transfer.transaction;

public class TransactionContext {
}
