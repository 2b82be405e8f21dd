/*
 * Provides a base block for computer network machines. A placed block faces the player, rotating
 * and mirroring turn that facing, and the model is drawn as a plain block model. A subclass may
 * add the LIT state by overriding glows(). The block entity type and the per-tick work come in as
 * a supplier and a callback: the block creates its entity from the type and, on the server only,
 * gives a ticker that casts the level and calls the callback.
 */
package com.melnevex.tech.computer;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A block of the computer network (router, exchange, console, server rack): it faces the player who
 * placed it, some glow (LIT) while they run, and the block entity ticks on the server only.
 */
public abstract class FacingComputerBlock<E extends BlockEntity> extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** One server tick of the block entity. */
    public interface Tick<E> {
        void run(E entity, ServerLevel level, BlockState state);
    }

    /**
     * Kept as a supplier so the block can be built before its block entity type is registered; it
     * is read only when an entity or a ticker is needed.
     */
    private final Supplier<BlockEntityType<E>> type;
    private final Tick<E> tick;

    protected FacingComputerBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<E>> type, Tick<E> tick) {
        super(properties);
        this.type = type;
        this.tick = tick;
        // createBlockStateDefinition has already run inside the super constructor, so glows() must
        // give the same answer at both points; setting LIT on a state that lacks it would throw.
        BlockState state = stateDefinition.any().setValue(FACING, Direction.NORTH);
        registerDefaultState(glows() ? state.setValue(LIT, false) : state);
    }

    /** Whether the block has LIT; asked while the block is built, so answered by the class alone. */
    protected boolean glows() {
        return false;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the player: someone looking north places a block whose FACING is south,
        // with its front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        if (glows()) builder.add(LIT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror gives for the current facing, so
        // mirror behaves the same way rotate does.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    /** Ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> given) {
        // createTickerHelper returns null unless the given type is this block's own type; the
        // ServerLevel cast holds because client levels already got null.
        return level.isClientSide() ? null : createTickerHelper(given, type.get(),
                (tickLevel, pos, blockState, be) -> tick.run(be, (ServerLevel) tickLevel, blockState));
    }
}
