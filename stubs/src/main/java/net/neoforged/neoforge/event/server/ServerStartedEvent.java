// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: only what this project calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
