// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.EnumProperty.create("facing", net.minecraft.core.Direction.class);
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty EXTENDED = net.minecraft.world.level.block.state.properties.BooleanProperty.create("extended");

    public PistonBaseBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    /** Whether a piston may move this block: inside the world, breakable, and not a block that stops pistons. */
    public static boolean isPushable(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction, boolean allowDestroy, net.minecraft.core.Direction pistonFacing) {
        // Only bounds, hardness and push reaction are checked, and both direction arguments are
        // ignored. Minecraft's version also refuses obsidian, blocks with block entities and
        // extended pistons, and it moves push-only blocks only in the piston's facing.
        if (!level.isInWorldBounds(pos) || state.getBlock().properties().destroyTime() < 0) return false;
        net.minecraft.world.level.material.PushReaction reaction = state.getPistonPushReaction();
        if (reaction == net.minecraft.world.level.material.PushReaction.BLOCK) return false;
        return allowDestroy || reaction != net.minecraft.world.level.material.PushReaction.DESTROY;
    }
}
