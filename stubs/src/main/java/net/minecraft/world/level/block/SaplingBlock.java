// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SaplingBlock extends Block {
    public SaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        // Discards treeGrower and registers no stage property.
        super(properties);
    }
}
