// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class InputEvent extends net.neoforged.bus.api.Event {
}
