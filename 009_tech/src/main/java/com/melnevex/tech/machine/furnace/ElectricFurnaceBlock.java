/*
 * Furnace block that carries a tier value fixed at construction, creates the electric furnace
 * block entity, opens that entity's menu with the position and tier written into the opening
 * buffer, and ticks the entity only on the server.
 */
package com.melnevex.tech.machine.furnace;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * The electric furnace block. The tier it carries is read by the block entity and sent to the menu when the screen opens.
 */
public final class ElectricFurnaceBlock extends AbstractFurnaceBlock {

    private final int tier;

    public ElectricFurnaceBlock(final int tier, final BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected MapCodec<ElectricFurnaceBlock> codec() {
        // simpleCodec supplies only the properties, so the lambda captures this block's tier, and
        // every block decoded through this codec gets that same tier.
        return simpleCodec(properties -> new ElectricFurnaceBlock(tier, properties));
    }

    public int tier() {
        return tier;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ElectricFurnaceBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(final Level level, final BlockPos pos, final Player player) {
        // If the entity at the position is not an electric furnace entity, no menu opens.
        if (level.getBlockEntity(pos) instanceof final ElectricFurnaceBlockEntity furnace) {
            // The position goes first and the tier second; the client menu constructor reads them
            // in that order, so both sides must change together.
            player.openMenu(furnace, (Consumer<RegistryFriendlyByteBuf>) buf -> {
                buf.writeBlockPos(pos);
                buf.writeVarInt(tier);
            });
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> type
    ) {
        // The client gets no ticker, which makes the ServerLevel cast safe to rely on.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, FactoryContent.FURNACE_ENTITY.get(),
                        (lvl, pos, st, entity) -> entity.serverTick((ServerLevel) lvl, st));
    }
}
