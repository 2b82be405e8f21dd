// Stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantInt: only what this project calls.
package net.minecraft.util.valueproviders;

public class ConstantInt extends IntProvider {
    public static final ConstantInt ZERO = new ConstantInt(0);
    private final int value;

    private ConstantInt(int value) {
        this.value = value;
    }

    public static ConstantInt of(int value) {
        return value == 0 ? ZERO : new ConstantInt(value);
    }

    @Override
    public int sample(net.minecraft.util.RandomSource random) {
        return value;
    }
}
