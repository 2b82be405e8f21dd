// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

public class RegisterDataMapTypesEvent {
}
