// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only what this project calls.
package net.minecraft.client.gui.components;

public class Tooltip {
    private final net.minecraft.network.chat.Component message;

    private Tooltip(net.minecraft.network.chat.Component message) {
        this.message = message;
    }

    public static Tooltip create(net.minecraft.network.chat.Component message) {
        return new Tooltip(message);
    }

    public net.minecraft.network.chat.Component message() {
        return message;
    }
}
