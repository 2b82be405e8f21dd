// Stand-in for Minecraft's net.minecraft.world.level.block.DropExperienceBlock: only what this project calls.
package net.minecraft.world.level.block;

/** A block that drops experience when mined without silk touch, such as an ore. */
public class DropExperienceBlock extends Block {
    private final net.minecraft.util.valueproviders.IntProvider xpRange;

    public DropExperienceBlock(net.minecraft.util.valueproviders.IntProvider xpRange, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        // Never drops experience, unlike Minecraft.
        this.xpRange = xpRange;
    }
}
