// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what this project calls.
package net.minecraft.world.level.biome;

/** The vanilla climate sampler; planets and fixed sources ignore it. */
public class Climate {

    /** Samples climate parameters at a position; a plain marker here. */
    public static class Sampler {
    }
}
