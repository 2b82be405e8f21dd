package com.melnevex.magic.school.oneiromancy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A dreamer's saved dream state, attached to the player and copied on death.
 *
 * <p>That they are dreaming right now is the {@code dreaming} condition; this
 * holds what persists between dreams: the residue counts, when and how they
 * last woke, whether they have had their first dream, the dreamers they have
 * met, whether their mind is closed, the mind they hold and a pending
 * question.
 *
 * <p>Residue is kept as counts, not order: what recurs is what matters. A
 * long enough dream spends it.
 */
public record DreamerState(
		/** Noun residue by count: {@code "water" -> 4}. */
		Map<String, Integer> nouns,
		/** Happening residue by count. */
		Map<String, Integer> happenings,
		/** Deaths counted since the residue was last spent. Never negative. */
		int deaths,
		/** Game time of the last waking. 0 if they have not dreamt. */
		long lastWake,
		/** Whether that dream was a return to bed. Returning sleepers are
		 *  lucid. */
		boolean lastReturn,
		/** Whether they have had their first dream. */
		boolean firstDreamt,
		/** Dreams woken from, all time. */
		int dreams,
		/** Dreamers met in dreams, by UUID, with their name and when met. */
		Map<UUID, Link> threads,
		/** Whether their mind is closed. */
		boolean closedMind,
		/** The mind they are holding, if any. */
		Optional<UUID> held,
		/** A question waiting to be answered at the loom. */
		Optional<Question> question) {

	/** Most entries kept in each residue map. */
	public static final int MOST_RESIDUE = 24;
	/** Most threads kept; the longest-met drop first. */
	public static final int MOST_THREADS = 32;

	/** A dreamer met, by name and the game time they were met. */
	public record Link(String name, long met) {
		/**
		 * A missing met time reads as 0, so such a link is the first to drop when the threads
		 * overflow.
		 */
		public static final Codec<Link> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("name").forGetter(Link::name),
				Codec.LONG.optionalFieldOf("met", 0L).forGetter(Link::met)
		).apply(i, Link::new));
	}

	/** A question to be answered at the loom. */
	public record Question(String kind, String target, long asked) {
		/**
		 * A missing target reads as an empty string and a missing asked time as 0.
		 */
		public static final Codec<Question> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("kind").forGetter(Question::kind),
				Codec.STRING.optionalFieldOf("target", "").forGetter(Question::target),
				Codec.LONG.optionalFieldOf("asked", 0L).forGetter(Question::asked)
		).apply(i, Question::new));
	}

	/**
	 * The default for a player with no saved state; the builder in ATTACHMENT and of() both hand
	 * back this one instance.
	 */
	public static final DreamerState EMPTY = new DreamerState(Map.of(), Map.of(), 0, 0L, false,
			false, 0, Map.of(), false, Optional.empty(), Optional.empty());

	/**
	 * Copying makes each state immutable, so a withX call never changes the state it was called
	 * on; Map.copyOf also rejects null keys and values. A negative death count read from save is
	 * raised to 0.
	 */
	public DreamerState {
		nouns = Map.copyOf(nouns);
		happenings = Map.copyOf(happenings);
		threads = Map.copyOf(threads);
		deaths = Math.max(0, deaths);
	}

	/**
	 * Every field is optional, so data saved without a newer field still loads with that field's
	 * default.
	 */
	public static final MapCodec<DreamerState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("nouns", Map.of()).forGetter(DreamerState::nouns),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("happenings", Map.of()).forGetter(DreamerState::happenings),
			Codec.INT.optionalFieldOf("deaths", 0).forGetter(DreamerState::deaths),
			Codec.LONG.optionalFieldOf("last_wake", 0L).forGetter(DreamerState::lastWake),
			Codec.BOOL.optionalFieldOf("last_return", false).forGetter(DreamerState::lastReturn),
			Codec.BOOL.optionalFieldOf("first_dreamt", false).forGetter(DreamerState::firstDreamt),
			Codec.INT.optionalFieldOf("dreams", 0).forGetter(DreamerState::dreams),
			Codec.unboundedMap(UUIDUtil.STRING_CODEC, Link.CODEC).optionalFieldOf("threads", Map.of()).forGetter(DreamerState::threads),
			Codec.BOOL.optionalFieldOf("closed_mind", false).forGetter(DreamerState::closedMind),
			UUIDUtil.CODEC.optionalFieldOf("held").forGetter(DreamerState::held),
			Question.CODEC.optionalFieldOf("question").forGetter(DreamerState::question)
	).apply(i, DreamerState::new));

	/** Adds noun residue; past {@link #MOST_RESIDUE} the least counted drop. */
	public DreamerState withNoun(String noun, int n) {
		// The noun map is the only one rebuilt; every other field passes through unchanged.
		return new DreamerState(bump(nouns, noun, n), happenings, deaths, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, held, question);
	}

	public DreamerState withHappening(String happening, int n) {
		return new DreamerState(nouns, bump(happenings, happening, n), deaths, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, held, question);
	}

	/**
	 * No cap is applied here; the count grows until spent() resets it.
	 */
	public DreamerState withDeath() {
		return new DreamerState(nouns, happenings, deaths + 1, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, held, question);
	}

	/** Clears the residue and the death count once a dream has used them. */
	public DreamerState spent() {
		// Only the residue and deaths reset; the waking record, dream count, threads, held mind
		// and question survive.
		return new DreamerState(Map.of(), Map.of(), 0, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, held, question);
	}

	/**
	 * Records the waking and counts the dream; the residue stays until the caller spends it.
	 */
	public DreamerState woke(long now, boolean wasReturn) {
		return new DreamerState(nouns, happenings, deaths, now, wasReturn, firstDreamt, dreams + 1, threads, closedMind, held, question);
	}

	public DreamerState withFirstDreamt() {
		return new DreamerState(nouns, happenings, deaths, lastWake, lastReturn, true, dreams, threads, closedMind, held, question);
	}

	/** Keeps only the most recently met when over {@link #MOST_THREADS}. */
	public DreamerState linked(UUID other, String name, long now) {
		// The map is copied first so the current state's threads stay untouched.
		var next = new LinkedHashMap<>(threads);
		// Meeting the same dreamer again replaces the link and renews its met time, so it moves to
		// the back of the drop order.
		next.put(other, new Link(name, now));
		// Each pass drops the link with the smallest met time until the size is back to
		// MOST_THREADS; on a tie, min keeps the first one met in iteration order.
		while (next.size() > MOST_THREADS) {
			UUID oldest = next.entrySet().stream()
					.min(Comparator.comparingLong(e -> e.getValue().met()))
					.map(Map.Entry::getKey).orElseThrow();
			next.remove(oldest);
		}
		return new DreamerState(nouns, happenings, deaths, lastWake, lastReturn, firstDreamt, dreams, next, closedMind, held, question);
	}

	public DreamerState withClosedMind(boolean closed) {
		return new DreamerState(nouns, happenings, deaths, lastWake, lastReturn, firstDreamt, dreams, threads, closed, held, question);
	}

	public DreamerState holding(Optional<UUID> mind) {
		return new DreamerState(nouns, happenings, deaths, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, mind, question);
	}

	public DreamerState asking(Optional<Question> q) {
		return new DreamerState(nouns, happenings, deaths, lastWake, lastReturn, firstDreamt, dreams, threads, closedMind, held, q);
	}

	/**
	 * Tells only whether a link is still kept; a link dropped for space reads as not linked.
	 */
	public boolean linkedTo(UUID other) {
		return threads.containsKey(other);
	}

	/**
	 * n is added to any existing count, so a negative n lowers it; the total is not clamped and
	 * can overflow.
	 */
	private static Map<String, Integer> bump(Map<String, Integer> map, String key, int n) {
		var next = new LinkedHashMap<>(map);
		next.merge(key, n, Integer::sum);
		// The key just bumped is left out of the search, so a new entry is never evicted straight
		// away, even with the lowest count. For example, with 24 entries and a new key at count 1,
		// the old entry with the least count drops. Only if the key were the sole entry would it
		// remove itself.
		while (next.size() > MOST_RESIDUE) {
			String least = next.entrySet().stream()
					.filter(e -> !e.getKey().equals(key))
					.min(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey).orElse(key);
			next.remove(least);
		}
		return next;
	}

	// --- NeoForge plumbing ---

	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(
					NeoForgeRegistries.ATTACHMENT_TYPES,
					"melnevex_magic");

	/**
	 * copyOnDeath carries the state over on respawn, so residue, threads and counts survive dying.
	 */
	public static final Supplier<AttachmentType<DreamerState>> ATTACHMENT =
			ATTACHMENTS.register("dreamer", () -> AttachmentType
					.builder(() -> EMPTY)
					.serialize(MAP_CODEC)
					.copyOnDeath()
					.build());

	static void register(IEventBus modBus) {
		ATTACHMENTS.register(modBus);
	}

	// --- Readers and writers ---

	public static DreamerState of(Player player) {
		// Reads without creating the attachment, so asking about a player with no data stores
		// nothing.
		return player.getExistingData(ATTACHMENT).orElse(EMPTY);
	}

	/**
	 * Only server players are written; readers accept any Player.
	 */
	public static void set(ServerPlayer player, DreamerState state) {
		player.setData(ATTACHMENT, state);
	}
}
