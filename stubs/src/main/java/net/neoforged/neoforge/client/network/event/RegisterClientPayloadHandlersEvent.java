// Stand-in for NeoForge's net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent: only what this project calls.
package net.neoforged.neoforge.client.network.event;

public class RegisterClientPayloadHandlersEvent {
}
