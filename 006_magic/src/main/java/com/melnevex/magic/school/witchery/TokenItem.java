package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/// A token-carrying item: the keepsake (when [#keepsake()] is true) or the taglock.
/// - A blank keepsake binds to whoever uses it; sneak-using one of your own bound keepsakes
///   revokes every keepsake you have made.
/// - A taglock's tooltip shows how long its token stays fresh.
///
/// The token itself is stored in the `WitcheryContent.TOKEN` data component.
public final class TokenItem extends Item {
	/// True for the keepsake, false for the taglock.
	private final boolean keepsake;

	public TokenItem(Properties properties, boolean keepsake) {
		super(properties);
		this.keepsake = keepsake;
	}

	/// True for the keepsake, false for the taglock.
	public boolean keepsake() {
		return keepsake;
	}

	/// Binds a blank keepsake to the user, or revokes all of the user's keepsakes when they
	/// sneak-use one of their own.
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Only the keepsake binds or revokes; a taglock defers to other handlers.
		if (!keepsake) {
			return InteractionResult.PASS;
		}
		ItemStack stack = player.getItemInHand(hand);
		// The client side returns SUCCESS so the hand swings, while binding and revoking happen
		// only on the server.
		if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}
		Progression.met(sp, School.WITCHERY);
		Token token = Tokens.token(stack);
		// A blank keepsake binds to whoever uses it, stamped with the user's current generation
		// and the world's game time.
		if (token == null) {
			stack.set(WitcheryContent.TOKEN.get(), Tokens.keepsake(sp, server.getGameTime()));
			server.playSound(null, sp.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.6F, 1.3F);
			sp.sendOverlayMessage(Tokens.say("keepsake_bound"));
			return InteractionResult.SUCCESS;
		}
		// A keepsake bound to someone else is left alone, even when sneaking.
		if (!token.owner().equals(sp.getUUID())) {
			return InteractionResult.PASS;
		}
		if (sp.isShiftKeyDown()) {
			// Revoke every keepsake at once: the generation bump cuts them all dead.
			WitchState.set(sp, WitchState.of(sp).revoked());
			sp.sendOverlayMessage(Tokens.say("keepsakes_revoked"));
			return InteractionResult.SUCCESS;
		}
		// Using your own keepsake without sneaking does nothing.
		return InteractionResult.PASS;
	}

	@Override
	public Component getName(ItemStack stack) {
		Token t = stack.get(WitcheryContent.TOKEN.get());
		if (t == null) {
			return super.getName(stack);
		}
		// A bound token names the item after the token holder, through the `<id>.of` translation
		// key.
		return Component.translatable(getDescriptionId() + ".of", t.name());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
								Consumer<Component> tooltip, TooltipFlag flag) {
		Token t = stack.get(WitcheryContent.TOKEN.get());
		String base = getDescriptionId();
		if (t == null) {
			tooltip.accept(Component.translatable(base + (keepsake ? ".blank" : ".empty"))
					.withColor(0xFFA0937D));
			return;
		}
		// A bound keepsake only shows the revoke hint, because keepsakes go dead by generation,
		// not by age.
		if (keepsake) {
			tooltip.accept(Component.translatable(base + ".revoke").withColor(0xFFA0937D));
			return;
		}
		// The freshness line is skipped when the tooltip has no level, since the remaining time is
		// measured against that level's game time.
		Level level = context.level();
		if (level != null) {
			long left = t.freshFor(level.getGameTime());
			tooltip.accept(left > 0
					? Component.translatable(base + ".fresh", left / 1200L).withColor(0xFF9BE34A)
					: Component.translatable(base + ".stale").withColor(0xFFFF4D4D));
		}
	}
}
