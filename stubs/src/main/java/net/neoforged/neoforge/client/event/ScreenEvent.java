// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent extends net.neoforged.bus.api.Event {
    /** A screen is about to open; the new screen may be replaced. */
    public static class Opening extends ScreenEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.client.gui.screens.Screen currentScreen;
        private net.minecraft.client.gui.screens.Screen newScreen;
        public Opening(net.minecraft.client.gui.screens.Screen currentScreen, net.minecraft.client.gui.screens.Screen newScreen) { this.currentScreen = currentScreen; this.newScreen = newScreen; }
        public net.minecraft.client.gui.screens.Screen getNewScreen() { return newScreen; }
        /** The screen being opened. */
        public net.minecraft.client.gui.screens.Screen getScreen() { return newScreen; }
    }
}
