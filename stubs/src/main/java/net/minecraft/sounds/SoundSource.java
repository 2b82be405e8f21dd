// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what this project calls.
package net.minecraft.sounds;

public enum SoundSource {
    RECORDS, WEATHER, BLOCKS, HOSTILE, PLAYERS, AMBIENT
}
