// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what this project calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
