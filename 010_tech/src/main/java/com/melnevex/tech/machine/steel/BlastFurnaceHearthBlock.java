/*
 * The blast furnace's controller block: a furnace-shaped block with FACING and LIT that creates a
 * BlastFurnaceBlockEntity, opens its menu with the position as opening data, and ticks it only on
 * the server.
 */
package com.melnevex.tech.machine.steel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The blast furnace's controller: faces out of the brick body and glows while lit. */
public final class BlastFurnaceHearthBlock extends AbstractFurnaceBlock {
    public static final MapCodec<BlastFurnaceHearthBlock> CODEC = simpleCodec(BlastFurnaceHearthBlock::new);

    public BlastFurnaceHearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<BlastFurnaceHearthBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BlastFurnaceBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // BlastFurnaceMenu's network constructor reads the position back.
        if (level.getBlockEntity(pos) instanceof BlastFurnaceBlockEntity be) {
            // The menu opens only when the position holds a BlastFurnaceBlockEntity; otherwise
            // nothing opens.
            player.openMenu(be, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper matches only HEARTH_ENTITY,
        // and serverTick receives the level as a ServerLevel together with the state current at
        // that tick.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, SteelContent.HEARTH_ENTITY.get(),
                        (l, p, s, be) -> be.serverTick((ServerLevel) l, s));
    }
}
