package com.melnevex.tech.electronics;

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
 * The electronics frame: holds an etched board and up to four microcontrollers and runs them on
 * power from its pins. It faces the player who placed it (its output pin is the front) and glows
 * (LIT) while its output is on.
 */
public final class ElectronicsFrameBlock extends AbstractFurnaceBlock {

    public ElectronicsFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectronicsFrameBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof ElectronicsFrameBlockEntity frame) {
            player.openMenu(frame, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, ElectronicsContent.FRAME_ENTITY.get(),
                (tickLevel, pos, blockState, frame) -> frame.serverTick((ServerLevel) tickLevel, blockState));
    }
}
