// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent extends net.neoforged.bus.api.Event {
}
