// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
