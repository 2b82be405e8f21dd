/*
 * Handles the bottle's block-side interactions, while the ward's saved state lives in
 * WitchBottleBlockEntity and is reached only through its addHouseholder, wards, householders and
 * caught methods. Placement enrolls the placer. A keepsake used on the bottle goes through a chain
 * of checks that ends in one outcome key for an overlay message. Any other use falls through to an
 * empty-hand status readout.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/// A witch bottle: wards its householders against hexes within [WitchBottles#REACH]. The placer
/// is enrolled on placement; using a live keepsake on it enrolls the keepsake's owner; using it
/// empty-handed shows who it wards and how full it is.
///
/// `useItemOn`/`useWithoutItem` run on both sides, so every effect is guarded to the server.
///
/// @see WitchBottleBlockEntity
/// @see Hexes
public final class WitchBottleBlock extends Block implements EntityBlock {
	/**
	 * One fixed shape serves every state, since getShape ignores its arguments.
	 */
	private static final VoxelShape SHAPE = Block.column(6, 0, 9);

	public WitchBottleBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new WitchBottleBlockEntity(pos, state);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by,
							ItemStack stack) {
		super.setPlacedBy(level, pos, state, by, stack);
		// Only a server player enrolls on placement; other placers, and client calls, leave the
		// register untouched.
		if (by instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof WitchBottleBlockEntity bottle) {
			bottle.addHouseholder(player.getUUID(), player.getGameProfile().name());
			Progression.met(player, School.WITCHERY);
			// REACH is cast to int for the message, so 24.0 shows as 24.
			player.sendOverlayMessage(Component.translatable(
					"message.melnevex_magic.witch_bottle.set", (int) WitchBottles.REACH));
		}
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
										  Player player, InteractionHand hand, BlockHitResult hit) {
		// Returning TRY_WITH_EMPTY_HAND lets the game fall through to useWithoutItem, so any
		// non-keepsake item shows the status like an empty hand.
		if (!stack.is(WitcheryContent.KEEPSAKE.get())) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		// The client skips this block but still returns SUCCESS below, so both sides treat the use
		// as handled.
		if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
				&& level.getBlockEntity(pos) instanceof WitchBottleBlockEntity bottle) {
			Token token = Tokens.token(stack);
			String key;
			// Checks run in order: blank, then revoked or otherwise dead, then enrollment.
			if (token == null) {
				key = "keepsake_blank";
			} else if (!Tokens.liveKeepsake(server, stack)) {
				key = "keepsake_dead";
			} else if (!bottle.addHouseholder(token.owner(), token.name())) {
				// A failed enrollment means either the owner is already enrolled or the register
				// holds MOST_HOUSEHOLDERS, so a new owner at 8 of 8 gets keepsake_room.
				key = bottle.wards(token.owner()) ? "keepsake_already" : "keepsake_room";
			} else {
				// The keepsake is spent only on a successful enrollment, and never in creative.
				if (!sp.isCreative()) {
					stack.shrink(1);
				}
				server.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.6F, 1.4F);
				key = "keepsake_added";
			}
			// A blank keepsake has no name, so an empty string fills the message argument.
			sp.sendOverlayMessage(Component.translatable(
					"message.melnevex_magic.witch_bottle." + key,
					token == null ? "" : token.name()));
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
											   BlockHitResult hit) {
		if (player instanceof ServerPlayer sp
				&& level.getBlockEntity(pos) instanceof WitchBottleBlockEntity bottle) {
			// Two householders give "A, B"; with none the joined string is empty and "-" is shown
			// instead.
			String who = bottle.householders().stream()
					.map(WitchBottleBlockEntity.Householder::name)
					.collect(Collectors.joining(", "));
			// Fill is shown as caught against CAPACITY, such as 3 of 5.
			sp.sendOverlayMessage(Component.translatable(
					"message.melnevex_magic.witch_bottle.status",
					who.isEmpty() ? "-" : who, bottle.caught(), WitchBottles.CAPACITY));
		}
		return InteractionResult.SUCCESS;
	}
}
