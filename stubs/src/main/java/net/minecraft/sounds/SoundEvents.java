// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what this project calls.
package net.minecraft.sounds;

public class SoundEvents {
}
