package com.melnevex.magic.school.witchery;

import com.melnevex.core.bond.Allegiance;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Helpers for witchery tokens: making them, reading them off stacks, checking keepsakes and
/// taglocks, and finding the entity a token names. The item side is [TokenItem].
public final class Tokens {
	private Tokens() {
	}

	/// The token for [target] at [now], with generation 0.
	public static Token of(LivingEntity target, long now) {
		// Players are named by their profile name so that a custom display name doesn't end up on
		// the token.
		String name = target instanceof Player p ? p.getGameProfile().name() : target.getName().getString();
		return new Token(target.getUUID(), name, BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()), now, 0);
	}

	/// The keepsake token for [maker] at [now], stamped with the maker's current keepsake
	/// generation so that a later revoke cuts it dead.
	public static Token keepsake(ServerPlayer maker, long now) {
		// The maker's generation at binding time is what [#liveKeepsake] later compares against.
		return new Token(maker.getUUID(), maker.getGameProfile().name(), BuiltInRegistries.ENTITY_TYPE.getKey(maker.getType()), now, WitchState.of(maker).generation());
	}

	/// Why [taker] may not take a token from [target], or null if it is allowed. Self is refused;
	/// another player who is not allied can only be taken from while PvP is allowed.
	public static @Nullable Component whyNotTake(ServerPlayer taker, LivingEntity target) {
		// Compared by identity, since the taker is itself a living entity.
		if (target == taker) {
			return say("self");
		}
		if (target instanceof ServerPlayer other) {
			// Allies may always take from each other; other players only while the level allows
			// PvP. Non-player targets are never refused beyond self.
			if (!Allegiance.allied(taker, other) && !taker.level().isPvpAllowed()) {
				return say("consent", other.getName());
			}
		}
		return null;
	}

	/// The token on [stack], or null if it carries none.
	public static @Nullable Token token(ItemStack stack) {
		return stack.get(WitcheryContent.TOKEN.get());
	}

	/// Whether [stack] is a bound keepsake whose maker hasn't revoked it since; a keepsake whose
	/// maker is offline counts as live.
	public static boolean liveKeepsake(ServerLevel level, ItemStack stack) {
		Token t = token(stack);
		// A token on any other item, such as a taglock, never counts as a keepsake.
		if (t == null || !stack.is(WitcheryContent.KEEPSAKE.get())) {
			return false;
		}
		ServerPlayer maker = level.getServer().getPlayerList().getPlayer(t.owner());
		// With the maker offline, their generation can't be read, so the keepsake counts as live
		// until they return.
		return maker == null || WitchState.of(maker).generation() == t.generation();
	}

	/// Whether [stack] is a taglock whose token is still fresh at [now].
	public static boolean freshTaglock(ItemStack stack, long now) {
		Token t = token(stack);
		return t != null && stack.is(WitcheryContent.TAGLOCK.get()) && t.fresh(now);
	}

	/// The entity [token] names: an online player standing in [level], or a living entity loaded
	/// in [level]. Null otherwise.
	public static @Nullable LivingEntity owner(ServerLevel level, Token token) {
		// An online player is looked up through the player list first, so that a player in another
		// dimension yields null instead of falling through to the entity lookup.
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(token.owner());
		if (player != null) {
			return player.level() == level ? player : null;
		}
		Entity e = level.getEntity(token.owner());
		// Dead entities that are still loaded are skipped.
		return e instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	static Component say(String key, Object... args) {
		return Component.translatable("message.melnevex_magic.token." + key, args);
	}

}
