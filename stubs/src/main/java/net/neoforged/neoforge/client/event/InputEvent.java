// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class InputEvent extends net.neoforged.bus.api.Event {
    /** The mouse wheel turned; cancelling keeps the scroll from reaching the game. */
    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final double scrollY;
        public MouseScrollingEvent(double scrollY) { this.scrollY = scrollY; }
        public int getAccumulatedScrollY() { return (int) Math.signum(scrollY); }
    }
}
