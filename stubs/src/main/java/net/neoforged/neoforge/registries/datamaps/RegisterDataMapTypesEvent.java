// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

public class RegisterDataMapTypesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    /** The data map types the mods registered, for the launcher to load the shipped files of. */
    private static final java.util.Set<DataMapType<?, ?>> types = new java.util.LinkedHashSet<>();

    public void register(DataMapType<?, ?> type) {
        types.add(type);
    }

    public static java.util.Set<DataMapType<?, ?>> registered() {
        return types;
    }
}
