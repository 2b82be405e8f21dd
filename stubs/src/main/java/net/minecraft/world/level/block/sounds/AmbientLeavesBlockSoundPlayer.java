// Stand-in for Minecraft's net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer: only what this project calls.
package net.minecraft.world.level.block.sounds;

public class AmbientLeavesBlockSoundPlayer {
}
