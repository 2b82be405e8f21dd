package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.FacingComputerBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The exchange: the public network's switch, powered from below, its line out of the back. It
 * faces the player who placed it and glows while it runs. */
public final class ExchangeBlock extends FacingComputerBlock<ExchangeBlockEntity> {
    public static final MapCodec<ExchangeBlock> CODEC = simpleCodec(ExchangeBlock::new);

    public ExchangeBlock(BlockBehaviour.Properties properties) {
        super(properties, NetContent.EXCHANGE_ENTITY, (exchange, level, state) -> exchange.serverTick(level));
    }

    @Override
    protected MapCodec<ExchangeBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean glows() {
        return true;
    }
}
