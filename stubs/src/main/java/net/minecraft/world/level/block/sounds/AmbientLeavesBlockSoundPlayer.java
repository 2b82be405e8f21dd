// Stand-in for Minecraft's net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer: only what this project calls.
package net.minecraft.world.level.block.sounds;

/** Plays a leaves block's ambient sound; the stand-in has none to play. */
public interface AmbientLeavesBlockSoundPlayer {
    static AmbientLeavesBlockSoundPlayer noAmbientSound() {
        return new AmbientLeavesBlockSoundPlayer() {
        };
    }
}
