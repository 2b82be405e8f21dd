// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Unlike Minecraft's class, where openContainer is abstract, this stub gives it an empty body, and
 * it overrides no rotation, mirroring or comparator output.
 */
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** Opens the menu for the player; the stand-in block itself opens nothing. */
    protected void openContainer(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) { }
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    protected AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected abstract com.mojang.serialization.MapCodec<? extends AbstractFurnaceBlock> codec();

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, LIT);
    }

    /** Faces the player who places it. */
    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** A click opens the container on the server. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!level.isClientSide()) openContainer(level, pos, player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
