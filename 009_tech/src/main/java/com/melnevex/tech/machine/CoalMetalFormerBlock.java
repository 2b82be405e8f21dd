package com.melnevex.tech.machine;

import com.melnevex.tech.MelneVexTech;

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
 * The coal metal former: presses ingots into plates, wire and gears while coal burns in it. It
 * faces the player who placed it (FACING) and glows while burning (LIT), as a furnace does.
 */
public final class CoalMetalFormerBlock extends AbstractFurnaceBlock {

    public CoalMetalFormerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoalMetalFormerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof CoalMetalFormerBlockEntity former) {
            // The client menu reads the position back to find the same former.
            player.openMenu(former, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, MelneVexTech.FORMER_ENTITY.get(),
                (tickLevel, pos, blockState, former) -> former.serverTick((ServerLevel) tickLevel, blockState));
    }
}
