// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: only what this project calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
