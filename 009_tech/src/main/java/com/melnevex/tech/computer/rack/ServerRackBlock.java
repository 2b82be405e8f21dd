/*
 * Lets one placement build a two-block server rack and keeps the two halves together. Placement
 * checks the space above, and setPlacedBy then writes the upper half with HALF set to UPPER.
 * Removing either half clears the other. Only the lower half gets a block entity and a ticker, so
 * clicks on either half go through base() to reach it. Bay mirrors the block entity's Light one to
 * one.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.FacingComputerBlock;
import com.mojang.serialization.MapCodec;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The server rack: two blocks tall, four chassis bays behind its front. The lower half holds the
 * block entity; each half's front shows the brighter light of the two bays it covers (BAY).
 */
public final class ServerRackBlock extends FacingComputerBlock<ServerRackBlockEntity> {
    public static final MapCodec<ServerRackBlock> CODEC = simpleCodec(ServerRackBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final EnumProperty<Bay> BAY = EnumProperty.create("bay", Bay.class);

    /** What a half-front shows: no chassis, chassis off, or chassis running. */
    public enum Bay implements StringRepresentable {
        EMPTY, OFF, ON;

        /**
         * Maps each Light to the Bay of the same name. The switch has no default, so adding a
         * Light constant will not compile until it gets a case here.
         */
        public static Bay of(ServerRackBlockEntity.Light light) {
            return switch (light) {
                case EMPTY -> EMPTY;
                case OFF -> OFF;
                case ON -> ON;
            };
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the serialized names as empty, off and on, whatever the default
            // locale is.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public ServerRackBlock(BlockBehaviour.Properties properties) {
        super(properties, RackContent.RACK_ENTITY, (rack, level, state) -> rack.serverTick(level, state));
        // A fresh state is a lower half facing north with empty bays. getStateForPlacement changes
        // only FACING, so every placed rack starts as its lower half.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER).setValue(BAY, Bay.EMPTY));
    }

    @Override
    protected MapCodec<ServerRackBlock> codec() {
        return CODEC;
    }

    /** The lower half's position, where the block entity lives. */
    public static BlockPos base(BlockPos pos, BlockState state) {
        // An upper half at y 65 returns y 64; a lower half returns its own position.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The upper half needs room inside the world and a replaceable block.
        if (pos.getY() >= level.getMaxY() || !level.getBlockState(pos.above()).canBeReplaced(context)) return null;
        // The opposite of the way the player looks: a player looking north places a rack whose
        // front faces south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            // Only the server writes the upper half. It copies the placed state, so it shares
            // FACING and BAY and differs only in HALF. The room above was already checked in
            // getStateForPlacement.
            level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Breaking either half takes the other with it.
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState there = level.getBlockState(other);
        // The other position is cleared only if it still holds this block with the opposite HALF,
        // so an unrelated block above or below is left alone. If clearing it leads back here, this
        // position no longer holds a rack half, so nothing more is removed.
        if (there.getBlock() == this && there.getValue(HALF) != state.getValue(HALF)) {
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, BAY);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity, and getTicker gives it no ticker either. Anything
        // that needs the rack's data goes through base() to the lower half.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? super.newBlockEntity(pos, state) : null;
    }

    /** Either half opens the rack's bays. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos base = base(pos, state);
        if (!(level.getBlockEntity(base) instanceof ServerRackBlockEntity rack)) return InteractionResult.PASS;
        // The menu opens with the lower half's position, not the clicked one, so a click on either
        // half reaches the same rack. The client also returns SUCCESS.
        if (!level.isClientSide()) player.openMenu(rack, buffer -> buffer.writeBlockPos(base));
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return state.getValue(HALF) != DoubleBlockHalf.LOWER ? null : super.getTicker(level, state, type);
    }
}
