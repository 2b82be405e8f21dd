// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound with its place, loudness and pitch kept in fields. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    /**
     * Unread: getSource, isLooping, getDelay and getAttenuation fall to interface defaults, unlike
     * the game's, which return these fields.
     */
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return location;
    }

    /** The sound's events as the manager knows them. */
    public WeighedSoundEvents getOrResolve(SoundManager manager) {
        // Ignores the manager, which the game queries for this location.
        return new WeighedSoundEvents(location, null);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
