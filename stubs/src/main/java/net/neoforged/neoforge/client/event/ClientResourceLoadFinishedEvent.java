// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ClientResourceLoadFinishedEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
