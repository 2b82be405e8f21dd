// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final float volume;
    private final float pitch;

    /** A sound placed in the world at x, y, z. */
    public SimpleSoundInstance(SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch,
            net.minecraft.util.RandomSource random, double x, double y, double z) {
        // Source and position are dropped here; the game keeps both.
        this(sound.location(), volume, pitch);
    }

    public SimpleSoundInstance(Identifier identifier, float volume, float pitch) {
        this.identifier = identifier;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A sound of the interface (not placed in the world). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), volume, pitch);
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
