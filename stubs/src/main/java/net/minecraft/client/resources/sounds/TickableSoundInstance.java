// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance {
}
