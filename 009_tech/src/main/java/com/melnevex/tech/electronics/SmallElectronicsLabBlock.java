/*
 * Ties this furnace-style block to the lab's block entity. Placing it creates a
 * SmallElectronicsLabBlockEntity, using it opens that entity's menu with the block position
 * written into the menu data, and a server-only ticker hands each tick to the entity's static tick
 * method.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The small electronics lab; opens its menu with the block's position and ticks on the server only. */
public final class SmallElectronicsLabBlock extends AbstractFurnaceBlock {
    /**
     * Built from the properties-only constructor, so the block carries no extra serialized state.
     */
    public static final MapCodec<SmallElectronicsLabBlock> CODEC = simpleCodec(SmallElectronicsLabBlock::new);

    public SmallElectronicsLabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SmallElectronicsLabBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmallElectronicsLabBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the block entity at the position is missing or of another type, nothing opens.
        if (level.getBlockEntity(pos) instanceof SmallElectronicsLabBlockEntity lab) {
            player.openMenu(lab, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. The helper also yields null unless the requested type is the
        // lab's entity type, which makes the unchecked cast harmless.
        return level.isClientSide() ? null : createTickerHelper(type, ElectronicsContent.LAB_ENTITY.get(),
                (tickLevel, tickPos, tickState, blockEntity) -> SmallElectronicsLabBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity));
    }
}
