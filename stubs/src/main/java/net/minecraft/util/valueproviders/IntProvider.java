// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider: only what this project calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn at random from some range. */
public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
