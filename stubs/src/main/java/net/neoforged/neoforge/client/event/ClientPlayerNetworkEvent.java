// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    /** The client left the server it played on. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
