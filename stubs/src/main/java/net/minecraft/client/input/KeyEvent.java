// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only what this project calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 32 || key == 335; }
    @Override
    public int input() {
        return key;
    }
}
