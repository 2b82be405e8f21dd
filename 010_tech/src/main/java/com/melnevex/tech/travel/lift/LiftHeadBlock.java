package com.melnevex.tech.travel.lift;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The lift pulley block: cars hang under it, a crank, brake, counterweight and pump go beside it. */
public class LiftHeadBlock extends BaseEntityBlock {
    public static final MapCodec<LiftHeadBlock> CODEC = simpleCodec(LiftHeadBlock::new);

    public LiftHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<LiftHeadBlock> codec() {
        return CODEC;
    }

    /**
     * The pulley a block at {@code pos} sits against: on any of its faces but the pulley's
     * bottom, so the block is beside or on top of it. Null when there is none.
     */
    public static @Nullable LiftHeadBlockEntity beside(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (d == Direction.UP) continue;
            if (level.getBlockEntity(pos.relative(d)) instanceof LiftHeadBlockEntity head) return head;
        }
        return null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LiftHeadBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, LiftContent.HEAD_ENTITY.get(),
                (tickLevel, pos, tickState, head) -> head.serverTick((ServerLevel) tickLevel));
    }
}
