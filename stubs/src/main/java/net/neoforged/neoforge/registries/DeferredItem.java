// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem: only what this project calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
