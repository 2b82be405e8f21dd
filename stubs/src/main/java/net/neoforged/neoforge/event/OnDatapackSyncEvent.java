// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
}
