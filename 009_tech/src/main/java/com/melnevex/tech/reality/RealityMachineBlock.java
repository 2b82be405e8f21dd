package com.melnevex.tech.reality;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block of the dimension creator, the matter printer and the zone projector: a furnace-style
 * machine (FACING, LIT) whose block entity ticks on the server and opens its screen with the
 * block's position.
 */
public final class RealityMachineBlock extends AbstractFurnaceBlock {

    /** What the three machines' block entities share. */
    public interface Machine {
        void serverTick(ServerLevel level, BlockState state);
    }

    private final Supplier<? extends BlockEntityType<?>> type;

    public RealityMachineBlock(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof MenuProvider machine) {
            player.openMenu(machine, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> given) {
        if (level.isClientSide() || given != type.get()) return null;
        return (tickLevel, pos, blockState, be) -> {
            if (be instanceof Machine machine) machine.serverTick((ServerLevel) tickLevel, blockState);
        };
    }
}
