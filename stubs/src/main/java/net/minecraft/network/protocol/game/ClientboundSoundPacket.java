// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound played at a point. */
public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Coordinates are kept exact in this stub, whereas Minecraft's packet stores each one as an
     * int count of eighths of a block, so its getters return the position rounded to 0.125.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        this(Holder.direct(sound), source, x, y, z, volume, pitch, seed);
    }

    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public long getSeed() { return seed; }
}
