// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
