// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

/** A sound ticked every client tick while it plays. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
