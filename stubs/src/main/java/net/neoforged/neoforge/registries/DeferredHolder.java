// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what this project calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
