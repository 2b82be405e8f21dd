// Stand-in for NeoForge's net.neoforged.neoforge.transfer.EmptyResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class EmptyResourceHandler {
}
