package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Runs dreams for sleeping players: starting them, cueing their scripted
 * lines, nightmares, meetings between nearby dreamers, and waking.
 *
 * <p>A dream is built from the dreamer's residue, seeded per player and day,
 * so the same dreamer has similar dreams.
 */
public final class Dreams {

	/** Why you came out. */
	public enum Wake {
		/** Sleep could not continue: the ordinary end. */
		DAWN,
		/** Left the bed. */
		LEFT,
		/** Took damage while asleep. */
		HIT,
		/** The nightmare caught you and threw you out of bed. */
		CAUGHT,
		/** Woken abruptly, or no longer sleeping without a wake event. */
		DISTURBED
	}

	/** Source id for nightmare conditions and attacks. */
	static final Identifier NIGHTMARE_ID =
			Identifier.fromNamespaceAndPath("melnevex_magic", "nightmare");

	/**
	 * Per-sleep bookkeeping, created on the first sleeping tick and removed by finish(). dreaming
	 * and dreamless are never both true.
	 */
	static final class Session {
		final BlockPos bed;
		/**
		 * Time since rest, read once when the session starts, so later ticks in the same sleep do
		 * not change it.
		 */
		final int sinceRest;

		boolean dreaming;
		boolean dreamless;
		boolean first;
		boolean lucid;
		boolean returning;
		/** A nightmare took hold; it catches the dreamer at {@link #catchAt}. */
		boolean nightmare;
		/** A nightmare landed while lucid and was ended at once. */
		boolean faced;
		/** Whether the dreamer was warded when the dream began. */
		boolean warded;
		/** Whether a sleep loom stood over the bed when the dream began. */
		boolean loom;
		long dreamStart;
		long nextCue;
		long catchAt;
		int cue;

		List<DreamScript.Line> script = List.of();
		/** The loom's answer to a pending question, if one was given. */
		@Nullable
		Component gate;

		/** Set when something outside began to end the sleep. */
		@Nullable
		Wake kick;
		/** What this dream showed, kept to be remembered by. */
		final List<DreamScript.Line> remembered = new ArrayList<>();
		/** Dreamers met in this dream, once each. */
		final Set<UUID> met = new HashSet<>();

		Session(BlockPos bed, int sinceRest) {
			this.bed = bed;
			this.sinceRest = sinceRest;
		}

		DreamRules.Kind kind() {
			// Nightmare wins over lucid; kind() and state() must keep the same order.
			return nightmare ? DreamRules.Kind.NIGHTMARE : lucid ? DreamRules.Kind.LUCID : DreamRules.Kind.CALM;
		}

		int state() {
			// Sent to the client with each cue: 2 for a nightmare, 1 for lucid, 0 for calm.
			return nightmare ? 2 : lucid ? 1 : 0;
		}
	}

	/**
	 * Keyed by player UUID and cleared on server stop. A session that has not started dreaming
	 * still blocks a new one until the player stops sleeping.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static final Map<UUID, Wake> LAST_WAKE = new HashMap<>();
	/** The lines handed back on each player's last waking. */
	private static final Map<UUID, List<Component>> LAST_REMEMBERED = new HashMap<>();
	/** Players whose next dream is forced to be a nightmare. */
	private static final Set<UUID> NIGHTMARE_NEXT = new HashSet<>();

	public static void register() {
		NeoForge.EVENT_BUS.addListener(Dreams::tick);
		NeoForge.EVENT_BUS.addListener(Dreams::woke);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
				CanContinueSleepingEvent.class, Dreams::sleepOn);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
				LivingIncomingDamageEvent.class, Dreams::hit);
		NeoForge.EVENT_BUS.addListener(Dreams::login);
		// Static state outlives an integrated server; clear it when the
		// server stops.
		NeoForge.EVENT_BUS.addListener(
				(ServerStoppedEvent event) -> {
					SESSIONS.clear();
					LAST_WAKE.clear();
					LAST_REMEMBERED.clear();
					NIGHTMARE_NEXT.clear();
				});
	}

	public static boolean dreaming(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s != null && s.dreaming;
	}

	public static boolean lucid(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s != null && s.dreaming && s.lucid;
	}

	public static boolean nightmare(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s != null && s.dreaming && s.nightmare;
	}

	/** Thread rate for the current dream's kind. Zero when you are not
	 *  dreaming. */
	public static double threadRate(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s != null && s.dreaming ? DreamRules.threadRate(s.kind()) : 0.0;
	}

	public static @Nullable Wake lastWake(ServerPlayer player) {
		return LAST_WAKE.get(player.getUUID());
	}

	/** The lines handed back on the player's last waking; empty if none. */
	public static List<Component> lastRemembered(ServerPlayer player) {
		return LAST_REMEMBERED.getOrDefault(player.getUUID(), List.of());
	}

	/** The current dream's script, in order; empty when not dreaming. */
	public static List<DreamScript.Line> script(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s != null && s.dreaming ? s.script : List.of();
	}

	/** Makes the next dream a nightmare, unless it is a first dream or the
	 *  dreamer is warded. */
	public static void nightmareNext(ServerPlayer player) {
		NIGHTMARE_NEXT.add(player.getUUID());
	}

	private static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		long now = player.level().getGameTime();
		Session s = SESSIONS.get(player.getUUID());

		if (player.isSleeping()) {
			if (s == null) {
				s = new Session(player.getSleepingPos().orElse(player.blockPosition()),
						player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)));
				SESSIONS.put(player.getUUID(), s);
			}
			// 100 ticks is five seconds. A dreamless session stays so for the rest of this sleep,
			// so the check is not repeated each tick.
			if (!s.dreaming && !s.dreamless && player.getSleepTimer() >= 100) {
				// Five seconds in bed before the dream begins.
				start(player, s, now);
			}
			if (s.dreaming) {
				during(player, s, now);
			}
		} else {
			if (s != null) {
				// Sleep ended without a wake event reaching finish; the session is closed as
				// disturbed.
				finish(player, s, Wake.DISTURBED);
			} else if (player.tickCount % 20 == 0
					&& Conditions.has(player, DreamConditions.DREAMING.getId())) {
				// A dreaming condition without a session is stale; clear it.
				clearDreamConditions(player, EndReason.REMOVED);
			}
			// Residue is gathered while awake.
			Residue.sample(player);
			return;
		}
	}

	// --- Passing in ---

	private static void start(ServerPlayer player, Session s, long now) {
		DreamerState state = DreamerState.of(player);
		boolean lived = DreamRules.livedADay(s.sinceRest);
		// A last waking of 0 means they have never dreamt, so the first dream can never count as a
		// return to bed.
		boolean returning = state.lastWake() > 0
				&& DreamRules.backToBed(now - state.lastWake(), state.lastReturn());
		if (!lived && !returning) {
			// Neither a day lived nor a return to bed: no dream tonight.
			s.dreamless = true;
			return;
		}
		ServerLevel level = player.level();
		s.dreaming = true;
		s.dreamStart = now;
		s.returning = returning;
		// Only returning sleepers are lucid.
		s.lucid = returning;
		s.first = lived && !state.firstDreamt();
		s.warded = DreamConditions.has(player, DreamConditions.WARDED);
		// The loom is checked once here; placing or breaking one mid-dream changes nothing.
		s.loom = SleepLoomBlock.loomOver(level, s.bed) != null;

		Origin self = Origin.of(player, player);
		Component until = Component.translatable("condition.melnevex_magic.dreaming.until");
		Conditions.applyUntil(player, DreamConditions.DREAMING.get(), 1, until, self);
		if (s.lucid) {
			Conditions.applyUntil(player, DreamConditions.LUCID.get(), 1, until, self);
		}

		// A forced nightmare always comes, except on a first dream or when
		// warded.
		boolean heldOff = false;
		// remove() always runs, so a forced nightmare is used up even when the first-dream or ward
		// check then denies it.
		boolean forced = NIGHTMARE_NEXT.remove(player.getUUID())
				&& !s.first && !s.warded;
		double chance = forced ? 1.0 : DreamRules.nightmareChance(
				s.sinceRest, state.deaths(),
				player.getHealth() / Math.max(1f, player.getMaxHealth()),
				Nerve.get(player) / Math.max(1f, Nerve.max(player)),
				s.first, s.warded);
		if (chance > 0 && player.getRandom().nextDouble() < chance) {
			Component what = Component.translatable("condition.melnevex_magic.nightmare.origin");
			var landed = Conditions.applyUntil(player, DreamConditions.NIGHTMARE.get(), 1, until,
					Origin.environment(NIGHTMARE_ID, what, player));
			if (landed.isEmpty()) {
				// The nightmare did not take hold.
				heldOff = true;
			} else if (s.lucid) {
				// A lucid dreamer faces it down at once.
				s.faced = true;
				Conditions.end(player, DreamConditions.NIGHTMARE.getId(), EndReason.CURED);
			} else {
				s.nightmare = true;
				// A stronger resist factor changes how many ticks pass before the nightmare
				// catches the dreamer.
				s.catchAt = now + DreamRules.catchTicks(ConditionResist.factor(landed.get()));
			}
		}

		if (s.first) {
			Progression.met(player, School.ONEIROMANCY);
			state = state.withFirstDreamt();
		}
		if (state.question().isPresent() && s.loom) {
			s.gate = Incubation.answer(level, s.bed, state.question().get(), s.lucid);
			state = state.asking(Optional.empty());
		}
		// Written before the script is built, so the first-dreamt flag and cleared question stick
		// even if the script fails.
		DreamerState.set(player, state);

		// Seeded per player and per day.
		var random = RandomSource.create(player.getUUID().getLeastSignificantBits() ^ (now / 24000));
		s.script = DreamScript.build(
				Residue.nouns(state), Residue.happenings(state),
				s.first, s.kind(), s.faced, heldOff, s.warded, s.loom, s.gate, random);
		cue(player, s, now);
	}

	// --- While you are in ---

	private static void during(ServerPlayer player, Session s, long now) {
		if (now >= s.nextCue) {
			cue(player, s, now);
		}
		// Once something else has begun waking the dreamer, the nightmare no longer catches them.
		if (s.nightmare && now >= s.catchAt && s.kick == null) {
			caught(player, s);
			return;
		}
		// Every 20 ticks counted from the dream's start, so dreamers sharing a level are not all
		// checked on the same tick.
		if ((now - s.dreamStart) % 20 == 0) {
			meet(player, s, now);
		}
	}

	private static void cue(ServerPlayer player, Session s, long now) {
		// The next cue is always 300 ticks (15 seconds) away, even when the script has run out.
		s.nextCue = now + 300L;
		if (s.cue >= s.script.size()) {
			return; // the script is used up
		}
		DreamScript.Line line = s.script.get(s.cue++);
		show(player, s, line);
	}

	private static void show(ServerPlayer player, Session s, DreamScript.Line line) {
		if (line.kind() != 7 && line.kind() != 8) {
			// Kinds 7 and 8 are shown but never kept for recall.
			s.remembered.add(line);
		}
		OneiroNetwork.send(player, new OneiroNetwork.DreamCue(line.text(), line.kind(), s.state()));
	}

	private static void meet(ServerPlayer player, Session s, long now) {
		for (ServerPlayer other : player.level().players()) {
			// A pair meets once per dream; both sides are marked, so the other dreamer's own tick
			// skips it.
			if (other == player || s.met.contains(other.getUUID())) {
				continue;
			}
			Session o = SESSIONS.get(other.getUUID());
			// Both must be dreaming, not just asleep, and within 32 blocks; the comparison is on
			// squared distance.
			if (o == null || !o.dreaming || other.distanceToSqr(player) > 32 * 32) {
				continue;
			}
			s.met.add(other.getUUID());
			o.met.add(player.getUUID());
			Threads.link(player, other, now);
			show(player, s, new DreamScript.Line(
					DreamScript.say("met", other.getName()), 6));
			show(other, o, new DreamScript.Line(
					DreamScript.say("met", player.getName()), 6));
		}
	}

	/** Shows words whispered to a dreaming player; lost words show as lost.
	 *  Does nothing when the player is not dreaming. */
	static void hear(ServerPlayer to, ServerPlayer from, @Nullable Component words) {
		Session s = SESSIONS.get(to.getUUID());
		if (s == null || !s.dreaming) {
			return;
		}
		Component line = words == null
				? DreamScript.say("whisper.lost", from.getName())
				: DreamScript.say("whisper", from.getName(), words);
		show(to, s, new DreamScript.Line(line, 3));
	}

	// --- Being taken ---

	private static void caught(ServerPlayer player, Session s) {
		s.kick = Wake.CAUGHT;
		show(player, s, new DreamScript.Line(DreamScript.say("nightmare.caught"), 2));
		Nerve.attack(player, 30f, NIGHTMARE_ID,
				Component.translatable("condition.melnevex_magic.nightmare.caught"),
				Origin.environment(NIGHTMARE_ID,
						Component.translatable("condition.melnevex_magic.nightmare.origin"),
						player));
		// Stopping sleep may fire the wake event, and woke() then finishes with kick already
		// CAUGHT.
		player.stopSleepInBed(true, true);
		// If the wake event already closed this session, finishing again would give the player a
		// second recall.
		if (SESSIONS.get(player.getUUID()) == s) {
			// Waking did not finish the session; finish it here.
			finish(player, s, Wake.CAUGHT);
		}
	}

	// --- Leaving ---

	/** Sleep can no longer continue: the wake counts as dawn. */
	private static void sleepOn(CanContinueSleepingEvent event) {
		// Runs at lowest priority so it sees the final answer from other listeners.
		if (!(event.getEntity() instanceof ServerPlayer player) || event.mayContinueSleeping()) {
			return;
		}
		Session s = SESSIONS.get(player.getUUID());
		// The first cause to arrive is kept; later ones do not overwrite it.
		if (s != null && s.kick == null) {
			s.kick = Wake.DAWN;
		}
	}

	private static void hit(LivingIncomingDamageEvent event) {
		// A damage event already cancelled by another listener does not count as a hit.
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.isSleeping()
				|| event.isCanceled()) {
			return;
		}
		Session s = SESSIONS.get(player.getUUID());
		if (s != null && s.kick == null) {
			s.kick = Wake.HIT;
		}
	}

	private static void woke(PlayerWakeUpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) {
			return;
		}
		finish(player, s, s.kick != null ? s.kick
				: (event.wakeImmediately() ? Wake.DISTURBED : Wake.LEFT));
	}

	private static void finish(ServerPlayer player, Session s, Wake why) {
		// Removed first, so a second finish call for the same sleep finds no session and cannot
		// run twice.
		SESSIONS.remove(player.getUUID());
		if (!s.dreaming) {
			return; // never started dreaming
		}
		long now = player.level().getGameTime();
		long dreamt = now - s.dreamStart;

		LAST_WAKE.put(player.getUUID(), why);
		// Only a dawn waking ends the conditions as expired; every other cause counts as removed.
		clearDreamConditions(player, why == Wake.DAWN ? EndReason.EXPIRED : EndReason.REMOVED);

		DreamerState state = DreamerState.of(player).woke(now, s.returning);
		// A long enough dream spends the residue.
		if (dreamt >= 400L) {
			state = state.spent();
		}
		DreamerState.set(player, state);

		// Practice comes from the dream's length in ticks.
		Progression.practise(player, School.ONEIROMANCY, DreamRules.practice(dreamt));

		// Hand back what was remembered as the dreamer wakes.
		List<Component> lines = remember(s, why);
		LAST_REMEMBERED.put(player.getUUID(), lines);
		for (Component line : lines) {
			player.sendSystemMessage(line);
		}
		// Tell the client the dream has ended.
		OneiroNetwork.send(player, new OneiroNetwork.DreamEnd(why.ordinal()));
	}

	/** The lines given on waking: nothing when disturbed, otherwise a recall
	 *  line and the remembered lines, one after a hit and three otherwise. */
	static List<Component> remember(Session s, Wake why) {
		List<Component> out = new ArrayList<>();
		// A disturbed waking gives no recall line and is stored as an empty list.
		if (why == Wake.DISTURBED) {
			return out;
		}
		// The recall key comes from the lowercase wake name, for example recall.caught.
		out.add(DreamScript.say("recall." + why.name().toLowerCase(Locale.ROOT))
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		// Kinds 4, 5 and 3 are remembered first, in that order.
		int keep = why == Wake.HIT ? 1 : 3;
		List<DreamScript.Line> lines = new ArrayList<>(s.remembered);
		// The sort is stable, so lines of the same rank keep the order they were shown in.
		lines.sort(Comparator.comparingInt(l ->
				l.kind() == 4 ? 0 : l.kind() == 5 ? 1
						: l.kind() == 3 ? 2 : 3));
		for (DreamScript.Line line : lines.subList(0, Math.min(keep, lines.size()))) {
			out.add(Component.literal("  ").append(line.text())
					.withColor(School.ONEIROMANCY.accent() & 0xffffff)
					.withStyle(ChatFormatting.ITALIC));
		}
		return out;
	}

	private static void clearDreamConditions(ServerPlayer player, EndReason reason) {
		Conditions.end(player, DreamConditions.DREAMING.getId(), reason);
		Conditions.end(player, DreamConditions.LUCID.getId(), reason);
		Conditions.end(player, DreamConditions.NIGHTMARE.getId(), reason);
	}

	private static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// A player logging in without a session cannot be dreaming, so any leftover dream
		// conditions are cleared.
		if (!SESSIONS.containsKey(player.getUUID())) {
			clearDreamConditions(player, EndReason.REMOVED);
		}
	}

	private Dreams() {
	}
}
