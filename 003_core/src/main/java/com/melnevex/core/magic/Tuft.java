package com.melnevex.core.magic;

import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Tuft: a player's spendable magic pool, bounded by {@link MagicAttributes#MAX_TUFT} and refilled at
 * {@link MagicAttributes#TUFT_REGEN} per second. This layer only knows the number.
 */
public final class Tuft {

	private Tuft() {}

	/** Regeneration gained but not yet stored, so small per-tick gains are carried rather than lost. */
	private static final Map<ServerPlayer, Float> PENDING = new WeakHashMap<>();

	/** Registered by {@link CoreMagic}. Synced only to the player who holds it. */
	public static final AttachmentType<Float> ATTACHMENT = AttachmentType
			.builder(() -> -1.0F) // negative means "not yet measured": see get()
			.serialize(Codec.FLOAT.fieldOf("tuft"))
			.sync((holder, to) -> holder == to && to.connection != null, ByteBufCodecs.FLOAT)
			.build();

	public static float max(Player player) {
		return (float) player.getAttributeValue(MagicAttributes.MAX_TUFT);
	}

	public static float get(Player player) {
		// Reads without creating data, so merely reading does not attach the default.
		float t = player.getExistingData(ATTACHMENT).orElse(-1.0F);
		// A player with no stored value starts full.
		return t < 0 ? max(player) : Math.min(t, max(player));
	}

	public static void set(Player player, float amount) {
		// Clamped to 0..max, so negatives and overflows are never stored.
		player.setData(ATTACHMENT, Math.clamp(amount, 0, max(player)));
	}

	public static void fill(ServerPlayer player) {
		player.setData(ATTACHMENT, max(player));
	}

	/** Called from the player tick in {@link CoreMagic}. */
	public static void regenerate(ServerPlayer player, float seconds) {
		float now = get(player);
		float max = max(player);
		if (now >= max) {
			// Still clamp a stored value that outlived the attribute that bounded it.
			if (player.getData(ATTACHMENT) != max) {
				player.setData(ATTACHMENT, max);
			}
			return;
		}
		float next = Math.min(max, now + (float) player.getAttributeValue(MagicAttributes.TUFT_REGEN) * seconds + PENDING.getOrDefault(player, 0.0F));
		// Quantise before comparing: every write is synced, so only store when the value moves by a tenth or fills up.
		if (next >= max || Math.round(next * 10) != Math.round(now * 10)) {
			player.setData(ATTACHMENT, next);
			PENDING.remove(player);
		} else {
			PENDING.put(player, next - now);
		}
	}

	public static boolean has(Player player, float amount) {
		// Allows being 0.001 short, matching float drift from earlier spending.
		return get(player) + 0.001F >= amount;
	}

	/** Spends if it can. Returns whether it did. */
	public static boolean spend(ServerPlayer player, float amount) {
		if (!has(player, amount)) return false;
		// The tolerance in has can leave the result slightly negative, so it is floored at zero.
		player.setData(ATTACHMENT, Math.max(0, get(player) - amount));
		return true;
	}

	/** Adds tuft up to the maximum; negative amounts add nothing. */
	public static void restore(ServerPlayer player, float amount) {
		player.setData(ATTACHMENT, Math.min(max(player), get(player) + Math.max(0, amount)));
	}
}
