// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only what this project calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }

    @Override
    public int input() {
        return buttonInfo.button();
    }
}
