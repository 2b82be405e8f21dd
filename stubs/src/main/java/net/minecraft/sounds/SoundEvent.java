// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what this project calls.
package net.minecraft.sounds;

public class SoundEvent {
}
