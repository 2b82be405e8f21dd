/*
 * Defines a tiered block that creates a FluidControllerBlockEntity, opens that entity's menu
 * through the furnace-style openContainer hook, and drives the entity's serverTick on the server
 * side only. The tier is fixed at construction and is carried into the codec.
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

/** A tiered fluid controller block that opens its menu like a furnace and ticks on the server. */
public final class FluidControllerBlock extends AbstractFurnaceBlock {
    /**
     * Fixed per block instance; the block entity constructor is not given it.
     */
    private final int tier;

    public FluidControllerBlock(int tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected MapCodec<FluidControllerBlock> codec() {
        // The lambda captures this instance's tier, so every block the codec rebuilds gets the
        // same tier as this one.
        return simpleCodec(properties -> new FluidControllerBlock(tier, properties));
    }

    public int tier() {
        return tier;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidControllerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the position holds any other block entity, or none, no menu opens.
        if (level.getBlockEntity(pos) instanceof FluidControllerBlockEntity controller) {
            player.openMenu(
                    controller,
                    buffer -> ItemControllerMenu.writeSnapshot(buffer, controller, pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        // The client gets no ticker, so the ServerLevel cast below always holds; the helper also
        // returns no ticker when the requested type is not the fluid controller entity type.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        LogisticsContent.FLUID_CONTROLLER_ENTITY.get(),
                        (tickLevel, tickPos, tickState, entity) -> entity
                                .serverTick((ServerLevel) tickLevel, tickState));
    }
}
