/*
 * A horizontally facing lift head block whose tier is a constructor field rather than part of the
 * block state. Placement turns it to the placer's facing. On the server, a plain use opens the
 * block entity as a menu with the tier number sent alongside, and a sneaking use shows that
 * entity's message instead. Every tier reports the same tier family. Only server levels get a
 * ticker, which calls the entity's serverTick.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The balance lift head, one class for every tier: it faces along the lift, car A hangs to its
 * left and car B to its right. Used, it opens the lift's screen.
 */
public final class BalanceHeadBlock extends BaseEntityBlock implements TieredBlock {

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * valid.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Fixed per block instance, so two tiers are two block objects sharing this class.
     */
    private final Tier tier;

    public BalanceHeadBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        // North is only the default before placement; getStateForPlacement replaces it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<BalanceHeadBlock> codec() {
        // A new codec is built on each call. Blocks it decodes take this instance's tier, since
        // the tier is not among the properties it reads.
        return simpleCodec(properties -> new BalanceHeadBlock(tier, properties));
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // The same family is returned whichever tier's instance is asked.
        return BalanceContent.HEADS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The head takes the direction the placing player faces: a player looking east places it
        // facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BalanceHeadBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head) {
            // A sneaking use shows the head's message on the action bar and opens nothing.
            if (player.isSecondaryUseActive()) {
                player.sendOverlayMessage(head.sendMessage());
            } else {
                // The head entity is the menu provider. The tier number is written as a VarInt
                // into the extra data sent with the opening, so the tier travels with it.
                player.openMenu(head, buf -> buf.writeVarInt(tier.number()));
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper gives null when the type is not HEAD_ENTITY,
        // so only balance head entities tick, each through serverTick.
        return level.isClientSide() ? null : createTickerHelper(type, BalanceContent.HEAD_ENTITY.get(),
                (l, p, s, head) -> head.serverTick((ServerLevel) l));
    }
}
