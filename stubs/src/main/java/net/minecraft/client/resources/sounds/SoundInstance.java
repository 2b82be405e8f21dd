// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    /** How a sound fades with distance. */
    enum Attenuation { NONE, LINEAR }

    static net.minecraft.util.RandomSource createUnseededRandom() { return net.minecraft.util.RandomSource.create(); }

    default double getX() { return 0; }

    default double getY() { return 0; }

    default double getZ() { return 0; }

    default boolean canStartSilent() { return false; }
    Identifier getIdentifier();

    float getVolume();

    float getPitch();
}
