// Stand-in for NeoForge's net.neoforged.neoforge.transfer.DelegatingResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class DelegatingResourceHandler<T> {
}
