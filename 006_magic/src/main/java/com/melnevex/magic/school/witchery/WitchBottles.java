package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionEvent;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/// Witch bottles ward their householders against hexes. Loaded bottles are tracked per
/// dimension; when a hex ([Hexes#isHex]) lands on a player, the nearest loaded bottle within
/// [#REACH] that wards them catches it.
///
/// A catch lifts the hex from the holder. A bottle with room counts it; a full bottle breaks and
/// lays a condition of the same [ConditionKind] and stage on the hex's maker, lasting the hex's
/// remaining time (or 1200 ticks for a hex without an end).
///
/// @see WitchBottleBlock
/// @see WitchBottleBlockEntity
public final class WitchBottles {
	private WitchBottles() {
	}

	/// How far a bottle wards, in blocks.
	public static final double REACH = 24.0;

	/// How many hexes one bottle holds; a hex caught while full breaks it.
	public static final int CAPACITY = 5;

	/// How many householders one bottle can ward.
	public static final int MOST_HOUSEHOLDERS = 8;

	/**
	 * The per-dimension sets are shared across server levels, so every access goes through the
	 * synchronized methods below.
	 */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED = new HashMap<>();

	static synchronized void add(ServerLevel level, BlockPos pos) {
		// Positions are made immutable because a mutable BlockPos key could change after being
		// stored.
		LOADED.computeIfAbsent(level.dimension(), k -> new LinkedHashSet<>()).add(pos.immutable());
	}

	static synchronized void remove(ServerLevel level, BlockPos pos) {
		Set<BlockPos> set = LOADED.get(level.dimension());
		if (set != null) {
			set.remove(pos);
		}
	}

	private static synchronized List<BlockPos> in(ServerLevel level) {
		Set<BlockPos> set = LOADED.get(level.dimension());
		// Returns a snapshot, so the scan can run outside the lock even while bottles load or
		// unload during it.
		return set == null ? List.of() : List.copyOf(set);
	}

	/// The bottle within reach of [player] that wards them, if any; the nearest when enrolled in
	/// several. Only loaded bottles are consulted.
	public static @Nullable WitchBottleBlockEntity wardFor(ServerPlayer player) {
		ServerLevel level = player.level();
		WitchBottleBlockEntity best = null;
		// Starts at REACH squared, for example 24 × 24 = 576, so only bottles within 24 blocks
		// qualify, and each later match must be nearer.
		double bestD = REACH * REACH;
		for (BlockPos pos : in(level)) {
			double d = pos.distToCenterSqr(player.position());
			// The distance check comes first because it is cheaper than the loaded check.
			if (d > bestD || !level.isLoaded(pos)) {
				continue;
			}
			if (level.getBlockEntity(pos) instanceof WitchBottleBlockEntity bottle
					&& bottle.wards(player.getUUID())) {
				best = bottle;
				bestD = d;
			}
		}
		return best;
	}

	static void onApplied(ConditionEvent.Applied event) {
		if (!(event.getHolder() instanceof ServerPlayer player)) {
			return;
		}
		Condition hex = event.getCondition();
		// Skipped when the condition isn't a hex, or the holder no longer has it, such as when
		// another handler already removed it.
		if (!Hexes.isHex(player, hex) || !Conditions.has(player, hex.kind())) {
			return;
		}
		WitchBottleBlockEntity bottle = wardFor(player);
		if (bottle != null) {
			catchHex(player.level(), bottle, player, hex);
		}
	}

	/// Cures [holder] of [hex]. If [bottle] has room it counts the catch; otherwise the bottle
	/// breaks and a condition of the same kind is laid on the hex's maker, when the maker is in
	/// [level] and is not the holder.
	public static void catchHex(ServerLevel level, WitchBottleBlockEntity bottle,
								LivingEntity holder, Condition hex) {
		BlockPos pos = bottle.getBlockPos();
		Component by = bottle.getBlockState().getBlock().getName();
		// The hex is cured first, whether or not the bottle has room.
		Conditions.cure(holder, hex.kind(), by);
		level.sendParticles(ParticleTypes.WITCH, holder.getX(), holder.getY(0.6), holder.getZ(), 8, 0.3, 0.4, 0.3, 0.0);
		// A bottle with room counts the catch and survives.
		if (!bottle.full()) {
			bottle.caughtOne();
			level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.7F, 0.7F);
			if (holder instanceof ServerPlayer p) {
				p.sendOverlayMessage(Component.translatable(
						"message.melnevex_magic.witch_bottle.caught", name(hex),
						bottle.caught(), CAPACITY));
			}
			return;
		}
		// A full bottle breaks and sends the hex back to its maker.
		LivingEntity maker = hex.origin().entity().map(id -> {
			// Same lookup as [Tokens#owner]: a maker who is online but in another dimension gets
			// nothing sent back.
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
			if (player != null) {
				return player.level() == level ? player : null;
			}
			Entity entity = level.getEntity(id);
			return entity instanceof LivingEntity living ? living : null;
		}).orElse(null);
		// A hex that a holder laid on themselves isn't sent back to them.
		if (maker != null && maker != holder) {
			// Sent-back hexes last at least 20 ticks, and 1200 if the hex has no end; the stage is
			// at least 1.
			long left = hex.hasEnd() ? Math.max(20, hex.remaining(level.getGameTime())) : 1200;
			// Kinds that are no longer registered are skipped silently, but the bottle still
			// breaks.
			ConditionKinds.get(hex.kind()).ifPresent(kind -> Conditions.apply(maker, kind, Math.max(1, hex.stage()),
					(int) Math.min(Integer.MAX_VALUE, left),
					Origin.block(bottle.getBlockState().getBlock(), pos, level)));
		}
		level.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
		// The bottle breaks without drops; setRemoved then removes it from LOADED.
		level.destroyBlock(pos, false);
		if (holder instanceof ServerPlayer p) {
			p.sendOverlayMessage(Component.translatable(
					"message.melnevex_magic.witch_bottle.cracked", name(hex)));
		}
	}

	private static Component name(Condition c) {
		return Component.translatable(c.kind().toLanguageKey("condition"));
	}
}
