// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: only what this project calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}
