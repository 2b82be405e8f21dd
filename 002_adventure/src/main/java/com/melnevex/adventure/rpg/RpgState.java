/*
 * Immutable snapshot of a character's race, per-skill XP and ability cooldown; every change
 * returns a new instance. The constructor normalises the XP array. The two codecs turn it into a
 * sparse map keyed by id for saving and a flat list for network sync.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/// The RPG progress of one character: chosen race plus per-skill XP.
/// An empty race means none has been chosen yet; skills default to zero.
/// Has a map codec for persistence and a stream codec for syncing.
public record RpgState(
		String race, // Race id, or "" before creation
		long[] skillXp, // per-Skill total XP, indexed by ordinal
		long abilityReadyAt // tick the active-ability cooldown ends
) {

	public static final RpgState NEW = new RpgState("", new long[Skill.COUNT], 0L);

	public static final MapCodec<RpgState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.optionalFieldOf("race", "").forGetter(RpgState::race),
			Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("skills", Map.of()).forGetter(RpgState::skillMap),
			Codec.LONG.optionalFieldOf("ability_ready_at", 0L).forGetter(RpgState::abilityReadyAt)
	).apply(i, RpgState::fromMap));

	/**
	 * XP travels as a list in ordinal order, capped at 32 entries, so both sides must agree on the
	 * Skill order.
	 */
	public static final StreamCodec<ByteBuf, RpgState> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, RpgState::race,
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(32)), s -> Arrays.stream(s.skillXp()).boxed().toList(),
			ByteBufCodecs.VAR_LONG, RpgState::abilityReadyAt,
			(race, xp, ready) -> new RpgState(race, xp.stream().mapToLong(Long::longValue).toArray(), ready)
	);

	/**
	 * Always stores a private copy of exactly Skill.COUNT entries, each clamped to 0 through the
	 * total for MAX_LEVEL. Shorter input is zero-padded, and extra entries are dropped.
	 */
	public RpgState {
		long[] copy = new long[Skill.COUNT];
		for (int i = 0; i < Skill.COUNT && i < skillXp.length; i++)
			copy[i] = Math.clamp(skillXp[i], 0L, Skill.totalForLevel(Skill.MAX_LEVEL));
		skillXp = copy;
	}

	/**
	 * Zero entries are omitted, so a fresh state saves an empty map.
	 */
	private Map<String, Long> skillMap() {
		Map<String, Long> map = new HashMap<>();
		for (Skill s : Skill.VALUES)
			if (skillXp[s.ordinal()] > 0)
				map.put(s.id(), skillXp[s.ordinal()]);
		return map;
	}

	/**
	 * Ids that Skill.byId does not recognise are discarded on load.
	 */
	private static RpgState fromMap(String race, Map<String, Long> skills, long ready) {
		long[] xp = new long[Skill.COUNT];
		skills.forEach((id, v) -> {
			Skill s = Skill.byId(id);
			if (s != null)
				xp[s.ordinal()] = v;
		});
		return new RpgState(race, xp, ready);
	}

	public Race raceOrNull() {
		return Race.byId(race);
	}

	public long xp(Skill skill) {
		return skillXp[skill.ordinal()];
	}

	public int level(Skill skill) {
		return Skill.levelFor(skillXp[skill.ordinal()]);
	}

	public RpgState withRace(Race r) {
		return new RpgState(r.id(), skillXp, 0L);
	}

	public RpgState withAbilityReadyAt(long tick) {
		return new RpgState(race, skillXp, tick);
	}

	/**
	 * Negative amounts add nothing, and the constructor caps the result at the max-level total.
	 */
	public RpgState plusSkill(Skill skill, long amount) {
		long[] next = skillXp.clone();
		next[skill.ordinal()] += Math.max(0L, amount);
		return new RpgState(race, next, abilityReadyAt);
	}

	/**
	 * Arrays need a content comparison, because the record's default equals would compare the
	 * array references.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof RpgState s && s.race.equals(race) && Arrays.equals(s.skillXp, skillXp)
				&& s.abilityReadyAt == abilityReadyAt;
	}

	@Override
	public int hashCode() {
		return race.hashCode() * 31 + Arrays.hashCode(skillXp) + Long.hashCode(abilityReadyAt);
	}
}
