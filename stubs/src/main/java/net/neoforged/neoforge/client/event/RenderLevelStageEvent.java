// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
}
