// Stand-in for Minecraft's net.minecraft.world.level.block.FarmBlock: only what this project calls.
package net.minecraft.world.level.block;

public class FarmBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty MOISTURE = net.minecraft.world.level.block.state.properties.BlockStateProperties.MOISTURE;
    public static final int MAX_MOISTURE = 7;

    /**
     * Registers no moisture property here, unlike Minecraft's farmland.
     */
    public FarmBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
