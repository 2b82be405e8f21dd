// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<java.util.Map.Entry<net.minecraft.resources.Identifier, net.minecraft.resources.Identifier>> dependencies = new java.util.ArrayList<>();
    /** Orders {@code second} to reload after {@code first}. */
    public void addDependency(net.minecraft.resources.Identifier first, net.minecraft.resources.Identifier second) { dependencies.add(java.util.Map.entry(first, second)); }
    /**
     * Only records the listener; nothing here runs it on a resource reload, as NeoForge does.
     */
    public void addListener(net.minecraft.resources.Identifier id, net.minecraft.server.packs.resources.PreparableReloadListener listener) { listeners.put(id, listener); }
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.LinkedHashMap<>();
}
