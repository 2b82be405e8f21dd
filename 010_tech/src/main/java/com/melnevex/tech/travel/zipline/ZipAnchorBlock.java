/*
 * Turns clicks on an anchor block into zip-line actions carried out by ZipLines. useItemOn reacts
 * only to rope or trolley stacks and otherwise returns TRY_WITH_EMPTY_HAND, which lets the game
 * fall through to useWithoutItem for the main hand; there, sneaking chooses cut over describe.
 * Both paths act only on the server, and only when the position holds a ZipAnchorBlockEntity,
 * while the client just reports SUCCESS. Each block instance carries its own Tier, which the codec
 * and the TieredBlock accessors pass on.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.melnevex.tech.travel.rope.RopeCoilItem;
import com.melnevex.tech.travel.rope.RopeContent;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A zip anchor, one class shared by every tier of the anchor family. Right-click with rope links
 * a partner; right-click with a trolley starts a ride; right-click with an empty hand describes
 * the line; sneak-right-click with an empty hand cuts it.
 */
public final class ZipAnchorBlock extends BaseEntityBlock implements TieredBlock {
    private final Tier tier;

    public ZipAnchorBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected MapCodec<ZipAnchorBlock> codec() {
        // The codec closes over this instance's tier, so a block rebuilt from properties keeps the
        // same tier and does not fall back to a default.
        return simpleCodec(properties -> new ZipAnchorBlock(tier, properties));
    }

    @Override public Tier tier() { return tier; }

    @Override public TierFamily<?, ?> tierFamily() { return ZipContent.ANCHORS; }

    /**
     * Every tier uses the same block entity class, and that entity's tier() reads the tier back
     * from this block.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ZipAnchorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean rope = isRope(stack);
        boolean trolley = stack.getItem() instanceof ZipTrolleyItem;
        // Any other stack held in the main hand is passed on to useWithoutItem, so it describes or
        // cuts the line just as an empty hand would.
        if (!rope && !trolley) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ZipAnchorBlockEntity anchor) {
            return rope ? ZipLines.useRope(serverLevel, pos, anchor, player)
                    : ZipLines.ride(serverLevel, pos, anchor, player);
        }
        // This is reached on the client, or when the block entity is missing, and returns SUCCESS
        // without doing anything.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ZipAnchorBlockEntity anchor) {
            if (player.isSecondaryUseActive()) ZipLines.cut(serverLevel, anchor, player);
            else ZipLines.describe(serverLevel, anchor, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * This accepts both plain rope and any rope coil, so either one can link a partner.
     */
    public static boolean isRope(ItemStack stack) {
        return stack.is(RopeContent.ROPE_ITEM.get()) || stack.getItem() instanceof RopeCoilItem;
    }
}
