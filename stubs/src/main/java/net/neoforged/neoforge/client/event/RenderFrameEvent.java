// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent extends net.neoforged.bus.api.Event {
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
