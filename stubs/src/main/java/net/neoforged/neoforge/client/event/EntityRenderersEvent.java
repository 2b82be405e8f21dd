// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
}
