// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public void addListener(net.minecraft.resources.Identifier id, net.minecraft.server.packs.resources.PreparableReloadListener listener) { listeners.put(id, listener); }
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.LinkedHashMap<>();
}
