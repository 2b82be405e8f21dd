// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterPresetEditorsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
