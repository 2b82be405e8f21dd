/*
 * Works as a furnace-style controller block with a facing; GatewayGeometry uses its position and
 * facing to work out a frame of positions and an opening. getStateForPlacement runs first and
 * refuses placement if any frame or opening position is outside build height or cannot be
 * replaced. setPlacedBy then, on the server only, places frame blocks and fills the opening with
 * air. Removal clears only frame blocks whose axis matches the facing. Using the block opens the
 * block entity's menu, and the block entity ticks only on the server.
 */
package com.melnevex.tech.reality;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The gateway controller. Placing it raises a frame around an opening; removing it takes the
 * frame away again.
 */
public final class GatewayBlock extends AbstractFurnaceBlock {
    public static final MapCodec<GatewayBlock> CODEC = simpleCodec(GatewayBlock::new);

    public GatewayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<GatewayBlock> codec() {
        return CODEC;
    }

    @Override
    // null when the frame or the opening has no room
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The furnace parent supplies the facing; a null from it ends placement before any check.
        BlockState placed = super.getStateForPlacement(context);
        if (placed == null) return null;

        Level level = context.getLevel();
        BlockPos core = context.getClickedPos();
        Direction facing = placed.getValue(FACING);

        // Refuse placement rather than overwrite anything in the frame or the opening
        for (BlockPos pos : GatewayGeometry.frame(core, facing)) {
            // The first blocked position, in frame order, is the one reported to the player.
            if (!free(level, pos)) return refuse(context, pos);
        }
        // The opening is checked too even though setPlacedBy overwrites it with air, so placing
        // never deletes a block that would not have been replaceable.
        for (BlockPos pos : GatewayGeometry.opening(core, facing)) {
            if (!free(level, pos)) return refuse(context, pos);
        }
        return placed;
    }

    private static boolean free(Level level, BlockPos pos) {
        // A position outside build height counts as blocked even when it is empty.
        return level.isInsideBuildHeight(pos) && level.getBlockState(pos).canBeReplaced();
    }

    private static @Nullable BlockState refuse(BlockPlaceContext context, BlockPos pos) {
        // Only a server player gets the overlay message, but both sides return null, so the
        // placement fails either way.
        if (context.getPlayer() instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_tech.gateway.no_room", pos.toShortString()));
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Only the server builds the frame
        if (level.isClientSide()) return;

        Direction facing = state.getValue(FACING);
        BlockState frame = GatewayFrameBlock.facing(facing);
        for (BlockPos spoke : GatewayGeometry.frame(pos, facing)) {
            // UPDATE_ALL notifies neighbours and sends each change to clients.
            level.setBlock(spoke, frame, Block.UPDATE_ALL);
        }

        // Then the door, over whatever was standing in it
        for (BlockPos opening : GatewayGeometry.opening(pos, facing)) {
            level.setBlock(opening, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL);
        }
    }

    /**
     * Pulling this block takes the frame with it: frame blocks on the gateway's axis are
     * cleared.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);

        Direction facing = state.getValue(FACING);
        for (BlockPos spoke : GatewayGeometry.frame(pos, facing)) {
            BlockState old = level.getBlockState(spoke);
            // A frame block is removed only if its axis matches this gateway's facing axis; frame
            // blocks on another axis and any other block stay.
            if (old.getBlock() instanceof GatewayFrameBlock
                    && old.getValue(GatewayFrameBlock.AXIS) == facing.getAxis()) {
                level.setBlock(spoke, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof GatewayBlockEntity gateway) {
            // The client must read this buffer in the same order it is written: the block
            // position, then the target name as a UTF string.
            player.openMenu(gateway, buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUtf(gateway.targetName());
            });
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GatewayBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client, so serverTick runs only on the server, which is why the cast to
        // ServerLevel holds.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null unless the type is the gateway block entity type, so
        // other entity types get no ticker.
        return createTickerHelper(type, RealityContent.GATEWAY_ENTITY.get(),
                (tickLevel, pos, tickState, entity) -> entity.serverTick((ServerLevel) tickLevel, tickState));
    }
}
