// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only what this project calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }
}
