// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: only what this project calls.
package net.minecraft.client.resources.sounds;

public class Sound {
    /** Distance over which a linear sound fades out; the game's default. */
    public int getAttenuationDistance() { return 16; }
}
