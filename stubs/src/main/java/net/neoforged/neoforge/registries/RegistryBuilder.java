// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegistryBuilder: only what this project calls.
package net.neoforged.neoforge.registries;

public class RegistryBuilder<T> {
    private final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> key;

    public RegistryBuilder(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> key) {
        this.key = key;
    }

    /**
     * The flag is ignored here; NeoForge uses it to decide whether the registry is synced to
     * clients.
     */
    public RegistryBuilder<T> sync(boolean sync) {
        return this;
    }

    /** The registry for the key: the same one registration events for that key fill. */
    @SuppressWarnings("unchecked")
    public net.minecraft.core.Registry<T> create() {
        // NeoForge builds a new registry here; this stub only looks up an existing one in
        // BuiltInRegistries.
        return net.minecraft.core.registries.BuiltInRegistries.lookup((net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<T>>) key);
    }
}
