// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<net.minecraft.client.KeyMapping> mappings = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.client.KeyMapping.Category> categories = new java.util.ArrayList<>();
    /**
     * Only lists the mapping; NeoForge adds it to the game's key options.
     */
    public void register(net.minecraft.client.KeyMapping mapping) { mappings.add(mapping); }
    public void registerCategory(net.minecraft.client.KeyMapping.Category category) { categories.add(category); }
}
