// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
