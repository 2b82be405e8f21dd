package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A shard that raises the player's insight by one when taken in (right-click), up to 30.
 */
public final class InsightShardItem extends Item {
	/** The nerve source for taking a shard in. */
	public static final Identifier TAKEN_IN =
			Identifier.fromNamespaceAndPath("melnevex_magic", "insight_taken_in");
	/** Strength of the sighting sent when a shard is taken in. */
	public static final float SIGHT = 4.0f;

	public InsightShardItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer sp) {
			return takeIn(sp, stack) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
		}
		return InteractionResult.SUCCESS; // the client swings; the server decides
	}

	/**
	 * Takes one shard in. Returns false, consuming nothing, when insight is already full.
	 */
	public static boolean takeIn(ServerPlayer player, ItemStack stack) {
		// The school is marked as met on every use, even one that fails because insight is full.
		Progression.met(player, School.ELDRITCH);
		if (Insight.get(player) >= 30) {
			player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
					"message.melnevex_magic.eldritch.insight.full", 30));
			return false;
		}
		// The check above ensures insight is below 30 here, so this adds exactly one.
		Insight.add(player, 1);
		if (!player.isCreative()) {
			// Creative players keep the shard.
			stack.shrink(1);
		}

		Nerve.sight(
				player, TAKEN_IN, SIGHT,
				net.minecraft.network.chat.Component.translatable(
						"nerve.melnevex_magic.source.taken_in"),
				Origin.item(new ItemStack(stack.getItem()), player));
		player.level().playSound(null, player.blockPosition(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 0.6f);

		// Read back after the change, so the message shows the new level.
		final int n = Insight.get(player);
		player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
				"message.melnevex_magic.eldritch.insight.taken", n, n * 10));
		return true;
	}
}
