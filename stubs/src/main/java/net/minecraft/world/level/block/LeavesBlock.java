// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Has none of Minecraft's leaves' block state properties.
 */
public class LeavesBlock extends Block {
    private final AmbientLeavesBlockSoundPlayer ambientSound;

    public LeavesBlock(AmbientLeavesBlockSoundPlayer ambientSound, BlockBehaviour.Properties properties) {
        super(properties);
        this.ambientSound = ambientSound;
    }
}
