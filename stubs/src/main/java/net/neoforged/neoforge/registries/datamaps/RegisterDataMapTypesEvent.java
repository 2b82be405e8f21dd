// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

public class RegisterDataMapTypesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<DataMapType<?, ?>> types = new java.util.ArrayList<>();

    public void register(DataMapType<?, ?> type) {
        types.add(type);
    }
}
