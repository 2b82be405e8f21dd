// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
