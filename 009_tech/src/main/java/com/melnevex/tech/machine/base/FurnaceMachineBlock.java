package com.melnevex.tech.machine.base;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A furnace-style machine block (FACING toward the player who placed it, LIT while it works) whose
 * block entity ticks on the server and opens its screen with the block's position.
 */
public class FurnaceMachineBlock extends AbstractFurnaceBlock {

    /** What the machines' block entities offer the block: their server tick. */
    public interface Ticking {
        void serverTick(ServerLevel level, BlockState state);
    }

    private final Supplier<? extends BlockEntityType<?>> type;

    public FurnaceMachineBlock(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    protected MapCodec<? extends FurnaceMachineBlock> codec() {
        return simpleCodec(properties -> new FurnaceMachineBlock(properties, type));
    }

    /** Sets the machine's lamp (LIT) to lit when it differs; the state must have LIT. */
    public static void showLit(Level level, BlockPos pos, BlockState state, boolean lit) {
        if (state.getValue(LIT) != lit) {
            level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Whether side is the machine's back, where power comes in (false without FACING). */
    public static boolean isBack(BlockState state, @Nullable Direction side) {
        return side != null && state.hasProperty(FACING) && side == state.getValue(FACING).getOpposite();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof MenuProvider machine) {
            // The client menu reads the position back to find the same machine.
            player.openMenu(machine, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> given) {
        if (level.isClientSide() || given != type.get()) return null;
        return (tickLevel, pos, blockState, be) -> {
            if (be instanceof Ticking machine) machine.serverTick((ServerLevel) tickLevel, blockState);
        };
    }
}
