// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    /** The sound event, once looked up; null until then. */
    default net.minecraft.client.sounds.WeighedSoundEvents getOrResolve(net.minecraft.client.sounds.SoundManager soundManager) { return null; }
    /**
     * The game's interface leaves this and the getters below abstract; here they answer null,
     * AMBIENT, false, 0, LINEAR and the origin.
     */
    default Sound getSound() { return null; }
    default net.minecraft.client.sounds.WeighedSoundEvents getSoundEvent() { return null; }
    default net.minecraft.sounds.SoundSource getSource() { return net.minecraft.sounds.SoundSource.AMBIENT; }
    default boolean isLooping() { return false; }
    default boolean isRelative() { return false; }
    default int getDelay() { return 0; }
    default Attenuation getAttenuation() { return Attenuation.LINEAR; }
    default boolean canPlaySound() { return true; }
    default java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(net.minecraft.client.sounds.SoundBufferLibrary soundBuffers, Sound sound, boolean looping) { return java.util.concurrent.CompletableFuture.completedFuture(null); }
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
