// Stand-in for Minecraft's net.minecraft.world.item.JukeboxSongPlayer: only what this project calls.
package net.minecraft.world.item;

/** What a jukebox is playing; the stand-in only knows whether it plays. */
public class JukeboxSongPlayer {
    private boolean playing;

    /**
     * Always false in this stub; the game's is true while a song plays.
     */
    public boolean isPlaying() {
        return playing;
    }
}
