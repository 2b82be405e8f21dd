package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The whole of an effect host's effect state: the live {@link Condition}s, the {@link EffectOrigin} records per effect, and the
 * {@link RecentEnd} log of effects that ended and effects immunity blocked.
 */
public record ConditionList(List<Condition> stored, Map<Identifier, List<EffectOrigin>> effects, List<RecentEnd> recent) {

	/** Upper bound on live conditions per effect host. */
	public static final int MAX_STORED = 32;

	/** Per-effect cap on origins, both on the held list and on the wire. */
	public static final int MAX_ORIGINS = 4;

	/** The most distinct effects one holder carries at once. */
	public static final int MAX_EFFECTS = 64;

	/** The most recent effect-endings one host keeps. */
	public static final int MAX_RECENT = 5;

	/** The most recent immunity blocks one host keeps. */
	public static final int MAX_BLOCKED = 3;

	/** How long an entry stays in the recent log, in ticks. */
	public static final long RECENT_TICKS = 1200L;

	public static final ConditionList EMPTY = new ConditionList(List.of(), Map.of(), List.of());

	public ConditionList {
		// The compact constructor enforces every cap, so lists from the codecs, from with...() or
		// from callers all end up bounded the same way.
		stored = ConditionCodecs.capped(stored, MAX_STORED);
		Map<Identifier, List<EffectOrigin>> copy = new LinkedHashMap<>();
		effects.forEach((id, list) -> {
			// Empty origin lists are dropped, and once MAX_EFFECTS keys are kept, later keys are
			// skipped in the map's iteration order.
			if (!list.isEmpty() && copy.size() < MAX_EFFECTS) {
				copy.put(id, ConditionCodecs.capped(list, MAX_ORIGINS));
			}
		});
		effects = Collections.unmodifiableMap(copy);
		// One list holds both endings and blocks, so its cap is their sum, 5 + 3 = 8.
		recent = ConditionCodecs.capped(recent, MAX_RECENT + MAX_BLOCKED);
	}

	public static final MapCodec<ConditionList> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Condition.CODEC.listOf().optionalFieldOf("stored", List.of()).forGetter(ConditionList::stored),
			Codec.unboundedMap(Identifier.CODEC, EffectOrigin.CODEC.listOf()).optionalFieldOf("effects", Map.of()).forGetter(ConditionList::effects),
			RecentEnd.CODEC.listOf().optionalFieldOf("recent", List.of()).forGetter(ConditionList::recent)
	).apply(instance, ConditionList::new));

	/**
	 * The wire limits match the caps in the constructor, so a decoded list cannot exceed what the
	 * record would keep.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ConditionList> STREAM_CODEC = StreamCodec.composite(
			Condition.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_STORED)), ConditionList::stored,
			ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, EffectOrigin.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ORIGINS)), MAX_EFFECTS), ConditionList::effects,
			RecentEnd.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RECENT + MAX_BLOCKED)), ConditionList::recent,
			ConditionList::new
	);

	public boolean isEmpty() {
		return stored.isEmpty() && effects.isEmpty() && recent.isEmpty();
	}

	public Optional<Condition> find(Identifier kind) {
		for (Condition c : stored) {
			if (c.kind().equals(kind)) {
				return Optional.of(c);
			}
		}
		return Optional.empty();
	}

	/** Adds or replaces the condition of its kind. Silently drops new kinds past the cap. */
	public ConditionList with(Condition condition) {
		List<Condition> out = new ArrayList<>(stored.size() + 1);
		boolean replaced = false;
		for (Condition c : stored) {
			if (c.kind().equals(condition.kind())) {
				out.add(condition);
				replaced = true;
			} else {
				out.add(c);
			}
		}
		if (!replaced) {
			// Only a new kind can hit the cap; replacing an existing kind always goes through.
			if (out.size() >= MAX_STORED) {
				return this;
			}
			out.add(condition);
		}
		return new ConditionList(out, effects, recent);
	}

	public ConditionList without(Identifier kind) {
		// Returning this when the kind is absent avoids building a copy that is the same.
		if (find(kind).isEmpty()) {
			return this;
		}
		return new ConditionList(stored.stream().filter(c -> !c.kind().equals(kind)).toList(), effects, recent);
	}

	/** Earliest end tick across conditions that end; {@link Long#MAX_VALUE} when nothing ends by time. */
	public long nextEnd() {
		long next = Long.MAX_VALUE;
		for (Condition c : stored) {
			if (c.hasEnd()) {
				next = Math.min(next, c.endsAt());
			}
		}
		return next;
	}

	/** Origins recorded for {@code effect}; empty when none. */
	public List<EffectOrigin> origins(Identifier effect) {
		return effects.getOrDefault(effect, List.of());
	}

	/** Sets the origins for {@code effect}; an empty list erases the entry, so an untouched host stores nothing. */
	public ConditionList withOrigins(Identifier effect, List<EffectOrigin> origins) {
		Map<Identifier, List<EffectOrigin>> map = new LinkedHashMap<>(effects);
		if (origins.isEmpty()) {
			map.remove(effect);
		} else {
			map.put(effect, origins);
		}
		return new ConditionList(stored, map, recent);
	}

	public ConditionList withoutEffect(Identifier effect) {
		return effects.containsKey(effect) ? withOrigins(effect, List.of()) : this;
	}

	/**
	 * Logs one entry, pruning by age and by class: at most {@link #MAX_RECENT} endings and {@link #MAX_BLOCKED} blocks, newest
	 * first, and a new block drops any older block of the same ailment.
	 */
	public ConditionList withRecent(RecentEnd ended, long now) {
		// The new entry goes first, so the list stays newest first and the new entry is always
		// kept.
		List<RecentEnd> out = new ArrayList<>(MAX_RECENT + MAX_BLOCKED);
		out.add(ended);
		int endedCount = ended.blocked() ? 0 : 1;
		int blockedCount = ended.blocked() ? 1 : 0;
		for (RecentEnd e : recent) {
			// Entries RECENT_TICKS or older are dropped here as well as being hidden by recentAt.
			if (now - e.at() >= RECENT_TICKS) {
				continue;
			}
			if (e.blocked()) {
				// A new block drops older blocks of the same ailment, so one ailment shows once in
				// the block list.
				if (blockedCount >= MAX_BLOCKED || (ended.blocked() && e.sameAilment(ended))) {
					continue;
				}
				blockedCount++;
			} else {
				if (endedCount >= MAX_RECENT) {
					continue;
				}
				endedCount++;
			}
			out.add(e);
		}
		return new ConditionList(stored, effects, out);
	}

	/** The log entries still within {@link #RECENT_TICKS} of {@code now}. Entries up to 20 ticks ahead count as well. */
	public List<RecentEnd> recentAt(long now) {
		// Entries whose tick is up to 20 ahead of now still pass; for at = 1010 and now = 1000,
		// 1000 >= 990 holds.
		return recent.stream().filter(e -> now - e.at() < RECENT_TICKS && now >= e.at() - 20L).toList();
	}

	/** Recent entries that are effect-endings (not blocks), newest first. */
	public List<RecentEnd> endedAt(long now) {
		return recentAt(now).stream().filter(e -> !e.blocked()).toList();
	}

	/** Recent entries that are immunity blocks, newest first. */
	public List<RecentEnd> blockedAt(long now) {
		return recentAt(now).stream().filter(RecentEnd::blocked).toList();
	}

	/** A copy with only conditions that survive death, and no origin records or recent log. */
	public ConditionList survivors(Predicate<Identifier> keepsOnDeath) {
		// Origins and the recent log are always cleared; only the predicate decides which
		// conditions stay.
		return new ConditionList(stored.stream().filter(c -> keepsOnDeath.test(c.kind())).toList(), Map.of(), List.of());
	}
}
