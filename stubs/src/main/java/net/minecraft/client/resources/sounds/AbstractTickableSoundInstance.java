// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
