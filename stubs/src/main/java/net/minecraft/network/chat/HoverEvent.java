// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what this project calls.
package net.minecraft.network.chat;

public interface HoverEvent {
    /** Text shown while the pointer rests on the styled text. */
    record ShowText(Component value) implements HoverEvent {
    }
}
