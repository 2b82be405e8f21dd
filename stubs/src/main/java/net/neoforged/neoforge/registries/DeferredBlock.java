// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock: only what this project calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
