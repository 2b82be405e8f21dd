// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: keeps the sounds played (nothing is heard).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public SoundEngine.PlayResult play(SoundInstance sound) {
        played.add(sound);
        return SoundEngine.PlayResult.STARTED;
    }

    /** A ticking sound queued to start; kept with the others played. */
    public void queueTickingSound(net.minecraft.client.resources.sounds.TickableSoundInstance sound) {
        played.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        played.add(sound);
    }

    /**
     * Always false; in the game, true while playing.
     */
    public boolean isActive(SoundInstance sound) {
        return false;
    }

    public void stop(SoundInstance sound) {
    }
}
