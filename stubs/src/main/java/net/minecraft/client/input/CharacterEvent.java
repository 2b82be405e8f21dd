// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: only what this project calls.
package net.minecraft.client.input;

/** A typed character: its code point and the modifier keys held. */
public record CharacterEvent(int codepoint, int modifiers) {
}
