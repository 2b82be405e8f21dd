// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: only what this project calls.
package net.minecraft.client.sounds;

public class SoundEngine {
    /** Whether a sound asked to play started. */
    public enum PlayResult { STARTED, STARTED_SILENTLY, NOT_STARTED }
}
