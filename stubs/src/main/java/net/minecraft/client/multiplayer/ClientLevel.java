// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level as this client sees it. */
public class ClientLevel extends Level {
    /** Plays a sound that follows an entity; the stand-in has no sound engine, so it is only recorded as played. */
    public void playSeededSound(net.minecraft.world.entity.player.Player except, net.minecraft.world.entity.Entity entity,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, long seed) {
        soundsPlayed++;
    }

    /** Plays a sound at a point; the stand-in has no sound engine, so it is only recorded as played. */
    public void playSeededSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, long seed) {
        soundsPlayed++;
    }

    private int soundsPlayed;
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
    /** Sounds need an audio device; the stand-in client has none. */
    public void playLocalSound(net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                               float volume, float pitch, boolean distanceDelay) { }
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() { return chunkSource; }
    protected ClientLevel() {
        super(Level.OVERWORLD, true);
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
