// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent: only what this project calls.
package net.neoforged.neoforge.registries;

public class NewRegistryEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<net.minecraft.core.Registry<?>> registries = new java.util.ArrayList<>();

    /** Adds a new registry; the start fires a registration event for each one added. */
    public <T> void register(net.minecraft.core.Registry<T> registry) {
        registries.add(registry);
    }
}
