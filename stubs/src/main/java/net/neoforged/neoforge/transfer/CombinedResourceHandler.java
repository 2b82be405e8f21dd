// Stand-in for NeoForge's net.neoforged.neoforge.transfer.CombinedResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer;

public class CombinedResourceHandler {
}
