// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneWireBlock: only what this project calls.
package net.minecraft.world.level.block;

public class RedstoneWireBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POWER = net.minecraft.world.level.block.state.properties.IntegerProperty.create("power", 0, 15);
    public RedstoneWireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(POWER, 0)); }
    /**
     * Lacks Minecraft's four side-connection properties; only power is registered.
     */
    @Override protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(POWER); }
    /** The power the wire at {@code pos} takes from the blocks around it: the strongest neighbour signal. */
    public int getBlockSignal(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int best = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) best = Math.max(best, level.getSignal(pos.relative(d), d));
        return best;
    }
}
