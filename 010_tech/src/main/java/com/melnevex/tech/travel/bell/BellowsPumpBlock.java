/*
 * Handles one bellows stroke each time a player uses the block with an empty hand. On the server
 * it finds the lift head beside the block, requires that head to have hands and to hold a
 * DivingBell as its car, then calls the bell's pump() and shows the returned message. The block
 * keeps the tier it was built with and faces the player who placed it.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.melnevex.tech.travel.lift.LiftHeadBlock;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The bellows pump: each use pumps one stroke of air into the {@link DivingBell} held at the hands
 * of the lift head beside it.
 *
 * <p>The pressure numbers are {@link BellowsTier}.
 */
public final class BellowsPumpBlock extends HorizontalDirectionalBlock implements TieredBlock {

    private final Tier tier;

    public BellowsPumpBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        // Starts facing north; placement replaces this with a facing worked out from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<BellowsPumpBlock> codec() {
        // Properties alone do not carry the tier, so the codec builds each new block with this
        // block's tier.
        return simpleCodec(properties -> new BellowsPumpBlock(tier, properties));
    }

    @Override public Tier tier() { return tier; }
    @Override public TierFamily<?, ?> tierFamily() { return BellContent.PUMPS; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; every lookup and the pump itself happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Fails with a message when beside() gives null or the head's hands() is false.
        LiftHeadBlockEntity head = LiftHeadBlock.beside(level, pos);
        if (head == null || !head.hands()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.bell.pump_alone"));
            return InteractionResult.FAIL;
        }
        if (!(head.car() instanceof DivingBell bell)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.bell.pump_no_bell"));
            return InteractionResult.FAIL;
        }

        // The dry and too-deep cases come back from pump() as messages too, so the sound plays and
        // the result is success for them as well.
        player.sendOverlayMessage(bell.pump());
        // Pitch varies randomly from 0.6 up to 0.7.
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS,
                0.25F, 0.6F + level.getRandom().nextFloat() * 0.1F);
        return InteractionResult.SUCCESS_SERVER;
    }
}
