/*
 * Defines a furnace-derived block that carries a tier and creates an ItemControllerBlockEntity.
 * When the block is used on the server, it opens the controller's menu with a snapshot written by
 * ItemControllerMenu.writeSnapshot. The controller is ticked only on the server and receives the
 * current block state on each tick.
 */
package com.melnevex.tech.logistics;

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

/**
 * The furnace-style item controller block, with a tier.
 */
public final class ItemControllerBlock extends AbstractFurnaceBlock {

    private final int tier;

    public ItemControllerBlock(int tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected MapCodec<ItemControllerBlock> codec() {
        // The codec rebuilds the block with this instance's tier, which the properties do not
        // carry.
        return simpleCodec(properties -> new ItemControllerBlock(tier, properties));
    }

    public int tier() {
        return tier;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemControllerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // The menu opens only on the server and only when the position holds a controller entity;
        // the client does nothing here.
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ItemControllerBlockEntity controller) {
            player.openMenu(controller, buf -> ItemControllerMenu.writeSnapshot(buf, controller, pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and the server passes its level and the ticking state to the
        // controller.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        LogisticsContent.CONTROLLER_ENTITY.get(),
                        (tickLevel, tickPos, tickState, controller) -> controller.serverTick((ServerLevel) tickLevel, tickState));
    }
}
