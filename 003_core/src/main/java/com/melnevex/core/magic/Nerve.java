package com.melnevex.core.magic;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveKinds;
import com.melnevex.core.nerve.NerveMath;
import com.melnevex.core.nerve.NerveState;
import com.melnevex.core.nerve.NerveSync;
import com.melnevex.core.nerve.NerveSystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Facade over {@link NerveSystem}: reading a player's nerve, the gates built on it, and the ways
 * it is paid, drained, attacked and restored.
 */
public final class Nerve {

	private Nerve() {}

	/** Registered by {@link CoreMagic}. */
	public static final AttachmentType<NerveState> ATTACHMENT = NerveSync.TYPE;

	/** Key for changes made without a source identity. */
	private static final Identifier RAW = Identifier.fromNamespaceAndPath("melnevex_core", "nerve");

	// -- Reading --------------------------------------------------------------

	/** The cap. */
	public static float max(Player player) {
		return NerveSystem.max(player);
	}

	/** Current nerve. */
	public static float get(Player player) {
		return NerveSystem.value(player);
	}

	/** Current nerve in whole points, relative to the cap. */
	public static int points(Player player) {
		return NerveMath.points(get(player), max(player));
	}

	/** Where you are, named. */
	public static NerveBand band(Player player) {
		// Overwhelmed outranks the value, so it is reported even when nerve alone would fall in
		// another band.
		return overwhelmed(player) ? NerveBand.OVERWHELMED : NerveBand.of(get(player), max(player));
	}

	public static NerveState state(Player player) {
		return NerveSystem.state(player);
	}

	// -- The gates ------------------------------------------------------------

	/** Whether the nerve system is enabled for this player. */
	public static boolean enabled(Player player) {
		return NerveSystem.enabled(player);
	}

	public static boolean overwhelmed(Player player) {
		return NerveSystem.overwhelmed(player);
	}

	public static boolean footing(Player player) {
		return NerveSystem.footing(player);
	}

	/** Whether the player has the clear-eyed condition. */
	public static boolean clearEyed(Player player) {
		return Conditions.has(player, NerveKinds.CLEAR_EYED);
	}

	/** Whether nerve is effectively zero. */
	public static boolean empty(Player player) {
		// Uses a small tolerance so float leftovers from spending do not count as nerve left.
		return get(player) <= 0.001F;
	}

	public static boolean canPay(Player player, float amount) {
		return NerveSystem.canPay(player, amount);
	}

	// -- Writing --------------------------------------------------------------

	/** Pays only if the player can afford it. Returns whether it did. */
	public static boolean pay(ServerPlayer player, float amount, Identifier what, Component label, Origin origin) {
		// Checked first so a refused payment changes nothing at all.
		if (!canPay(player, amount)) {
			return false;
		}
		// The returned value from change is ignored; the result here is only whether payment
		// happened.
		NerveSystem.change(player, what, amount, label, origin, NerveSystem.Mode.PRICE);
		return true;
	}

	/** Applies strain without an affordability check. */
	public static float drain(ServerPlayer player, float amount, Identifier what, Component label, Origin origin) {
		return NerveSystem.change(player, what, amount, label, origin, NerveSystem.Mode.STRAIN);
	}

	/** Nerve taken from the target by someone or something else. */
	public static float attack(ServerPlayer target, float amount, Identifier what, Component label, Origin origin) {
		return NerveSystem.change(target, what, amount, label, origin, NerveSystem.Mode.ATTACK);
	}

	/** {@link #attack} with the label from {@link #unnerved}. */
	public static float attack(ServerPlayer target, float amount, Identifier what, Origin origin) {
		return attack(target, amount, what, unnerved(origin), origin);
	}

	/**
	 * The reason line for an attack, naming whoever did it: the origin's name, else its entity
	 * type's name, else "something".
	 */
	public static Component unnerved(Origin origin) {
		// Falls back from the origin's own name, to its entity type's description, to a generic
		// "something".
		Component who = origin.name().orElseGet(() -> origin.what()
				.flatMap(type -> BuiltInRegistries.ENTITY_TYPE.getOptional(type))
				.map(type -> type.getDescription())
				.orElse(Component.translatable("nerve.melnevex_core.source.something")));
		return Component.translatable("nerve.melnevex_core.source.unnerved", who);
	}

	/** A player has seen something of {@code kind}; {@code base} is what an ordinary sighting costs. */
	public static float sight(ServerPlayer player, Identifier kind, float base, Component label, Origin origin) {
		return NerveSystem.sight(player, kind, base, label, origin);
	}

	public static float restore(ServerPlayer player, float amount, Identifier what, Component label, Origin origin) {
		return NerveSystem.change(player, what, amount, label, origin, NerveSystem.Mode.RESTORE);
	}

	/** Sets an exact amount, attributed to an unknown origin. */
	public static void set(ServerPlayer player, float amount) {
		// Origin is unknown because this call carries no source.
		NerveSystem.set(player, amount, Origin.unknown(player));
	}

	/**
	 * Fills to the cap as it is read now; a later change to the cap is not tracked.
	 */
	public static void fill(ServerPlayer player) {
		set(player, max(player));
	}

	// -- Back-compat aliases for existing callers -----------------------------

	/**
	 * Legacy signature with no source identity: books the amount under {@code melnevex_core:nerve}
	 * from an unknown origin and returns the resulting nerve.
	 */
	public static float spend(ServerPlayer player, float amount) {
		// Unlike pay, this has no affordability check before charging.
		NerveSystem.change(player, RAW, amount, Component.translatable("nerve.melnevex_core.source.spent"),
				Origin.unknown(player), NerveSystem.Mode.PRICE);
		// Returns nerve after the change, read fresh rather than taken from change.
		return get(player);
	}

	public static float restore(ServerPlayer player, float amount) {
		NerveSystem.change(player, RAW, amount, Component.translatable("nerve.melnevex_core.source.restored"),
				Origin.unknown(player), NerveSystem.Mode.RESTORE);
		return get(player);
	}
}
