// Stand-in for Minecraft's net.minecraft.util.valueproviders.UniformInt: only what this project calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn evenly from min to max, both included. */
public class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        return new UniformInt(min, max);
    }

    @Override
    public int sample(RandomSource random) {
        return min + random.nextInt(max - min + 1);
    }
}
