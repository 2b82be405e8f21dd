// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent: only what this project calls.
package net.neoforged.neoforge.registries;

public class NewRegistryEvent {
}
