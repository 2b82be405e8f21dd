// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent extends net.neoforged.bus.api.Event {
    private net.minecraft.client.DeltaTracker partialTick = runsNormally -> 1.0F;
    /** How far into the next tick the frame is. */
    public net.minecraft.client.DeltaTracker getPartialTick() { return partialTick; }
    /** Fired after a frame is drawn. */
    public static class Post extends RenderFrameEvent {
    }

    /** Fired as a frame starts. */
    public static class Start extends RenderFrameEvent {
    }

    /** Fired before a frame is drawn. */
    public static class Pre extends RenderFrameEvent {
    }
}
