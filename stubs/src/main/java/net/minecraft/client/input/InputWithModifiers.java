// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: only what this project calls.
package net.minecraft.client.input;

/** A key or button press with its modifier keys (shift 1, control 2, alt 4). */
public interface InputWithModifiers {
    int modifiers();

    int input();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }
}
