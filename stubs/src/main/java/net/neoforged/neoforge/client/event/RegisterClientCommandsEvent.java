// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientCommandsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
