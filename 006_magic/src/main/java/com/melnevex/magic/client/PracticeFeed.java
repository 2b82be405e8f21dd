package com.melnevex.magic.client;

import com.melnevex.magic.MelneVexMagic;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Progression;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Watches {@link GrimoireState} for practice gains and the Mark-ready edge, and pushes lines
 * into Adventure's {@code XpFeed} through reflection, so neither mod depends on the other.
 * Absent Adventure, {@link #line} stays null and nothing is posted.
 */
public final class PracticeFeed {
	private static final String FEED = "com.melnevex.adventure.client.hud.XpFeed";
	/**
	 * Ticks after a player change during which state is only recorded, so a freshly loaded
	 * book does not post its whole state as gains.
	 */
	private static final int SETTLE_TICKS = 40;

	private static @Nullable LocalPlayer seen;
	private static int settle;
	private static final Map<School, Double> POINTS = new EnumMap<>(School.class);
	// Fractional practice not yet posted: only whole points make a line, the remainder carries over.
	private static final Map<School, Double> PENDING = new EnumMap<>(School.class);
	private static final Map<School, Boolean> WAITING = new EnumMap<>(School.class);
	private static @Nullable Method line;
	private static boolean looked;

	/**
	 * Each call adds another listener, so this must be called only once or every line would post
	 * more than once.
	 */
	static void register() {
		NeoForge.EVENT_BUS.addListener(PracticeFeed::tick);
	}

	private static void tick(ClientTickEvent.Post event) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Compares by reference, so any new player instance, including to or from null, restarts
		// the settle period.
		if (player != seen) {
			seen = player;
			settle = SETTLE_TICKS;
			// POINTS and WAITING need no clearing because the baseline ticks overwrite them.
			PENDING.clear();
		}
		if (player == null) return;

		Grimoire book = Grimoire.of(player);
		GrimoireState state = book.state();
		boolean baseline = settle > 0;
		if (baseline) settle--;

		for (School school : School.SCHOOLS) {
			double now = state.points(school);
			// A school seen for the first time counts as unchanged.
			double before = POINTS.getOrDefault(school, now);
			boolean waiting = state.waitingOnMark(school);
			boolean was = WAITING.getOrDefault(school, waiting);
			POINTS.put(school, now);
			WAITING.put(school, waiting);
			if (baseline) continue;

			// Only gains post. A drop just lowers the baseline and leaves the pending fraction
			// intact.
			if (now > before) {
				double pending = PENDING.getOrDefault(school, 0.0) + (now - before);
				// For example, 0.4 pending plus a 1.7 gain posts 2 and carries 0.1.
				int whole = (int) Math.floor(pending);
				PENDING.put(school, pending - whole);
				if (whole > 0) {
					post(
							"practice:" + school.id(),
							whole,
							Component.translatable(
									"hud.melnevex_magic.practice",
									Component.translatable(school.langKey()),
									Progression.percent(book.pace(school))),
							school.accent());
				}
			}
			// Fires only on the rising edge. The key includes the target rank, so each rank's
			// ready line is distinct.
			if (waiting && !was) {
				post(
						"ready:" + school.id() + ":" + (state.rank(school) + 1),
						-1,
						Component.translatable(
								"hud.melnevex_magic.practice.ready",
								Component.translatable(school.langKey()),
								state.rank(school) + 1),
						0xFFFFB319);
			}
		}
	}

	private static void post(String key, int amount, Component text, int color) {
		Method m = feed();
		if (m == null) return;
		try {
			// Invoked with a null receiver, so line(...) must be static.
			m.invoke(null, "melnevex_magic:" + key, amount, text, color);
		} catch (ReflectiveOperationException | RuntimeException e) {
			MelneVexMagic.LOGGER.warn("Adventure's XP feed refused a practice line; practice lines are off", e);
			line = null; // the lookup is not retried, so posting stays off
		}
	}

	private static @Nullable Method feed() {
		if (!looked) {
			// Set before the attempt, so a failed lookup is never repeated on later posts.
			looked = true;
			// The mod is checked before Class.forName, so without Adventure no class loading is
			// tried.
			if (ModList.get().isLoaded("melnevex_adventure")) {
				try {
					line = Class.forName(FEED)
							.getMethod(
									"line",
									String.class,
									int.class,
									Component.class,
									int.class);
				} catch (ReflectiveOperationException | LinkageError e) {
					// Linkage as well as reflection: a changed foreign API becomes a warning, not a crash.
					MelneVexMagic.LOGGER.warn(
							"Adventure is loaded but its XP feed has no line(...); practice lines are off", e);
				}
			}
		}
		return line;
	}

	private PracticeFeed() {}
}
