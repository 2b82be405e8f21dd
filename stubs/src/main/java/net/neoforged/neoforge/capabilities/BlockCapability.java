// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class BlockCapability<T, U> {
}
