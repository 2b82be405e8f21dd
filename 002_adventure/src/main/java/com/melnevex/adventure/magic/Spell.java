package com.melnevex.adventure.magic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * An ordered spell: a FORM glyph first, then one or more EFFECT glyphs, each followed by its own modifiers. Up to
 * {@value #MAX_GLYPHS} glyphs, so a spell can be a chain ("freeze, then harm").
 */
public record Spell(List<Glyph> glyphs, Trigger trigger) {

	public static final int MAX_GLYPHS = 8;

	/** When the spell fires. */
	public enum Trigger {
		CAST,
		ON_HIT,
		ON_HURT,
		PULSE;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Trigger byId(String id) {
			for (Trigger t : values())
				if (t.id().equals(id))
					return t;
			// Any id that matches no trigger, including an unknown or misspelled one, falls back
			// to CAST.
			return CAST;
		}
	}

	/** One chain link: an effect and the modifiers riding on it. */
	public record Step(Glyph effect, int amplify, int extend) {

		/** Power multiplier — amplify grows it 1.5× a step. */
		public double power() {
			return Math.pow(1.5, amplify);
		}

		/** Duration multiplier — extend doubles it. */
		public double duration() {
			return Math.pow(2, extend);
		}

		public double cost() {
			// Amplify costs the same 1.5× a step that it adds to power, and extend costs 1.4× for
			// each doubling of duration; e.g. one of each costs 2.1× the glyph's base cost.
			return effect.cost() * Math.pow(1.5, amplify) * Math.pow(1.4, extend);
		}
	}

	/**
	 * Unknown glyph ids are dropped while decoding rather than failing it, so a saved spell may
	 * come back shorter and then fail problem().
	 */
	public static final Codec<Spell> CODEC = RecordCodecBuilder.create(i -> i
			.group(Codec.STRING.listOf().fieldOf("glyphs").forGetter(s -> s.glyphs.stream().map(Glyph::id).toList()),
					Codec.STRING.optionalFieldOf("trigger", "cast")
							.forGetter(s -> s.trigger.id()))
			.apply(i, (ids, trigger) -> new Spell(ids.stream().map(Glyph::byId).filter(Objects::nonNull).toList(),
					Trigger.byId(trigger))));

	/**
	 * The network list is capped at MAX_GLYPHS entries, matching the cap the constructor enforces.
	 */
	public static final StreamCodec<ByteBuf, Spell> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_GLYPHS)), s -> s.glyphs.stream().map(Glyph::id).toList(),
			ByteBufCodecs.STRING_UTF8, s -> s.trigger.id(), (ids, trigger) -> new Spell(
					ids.stream().map(Glyph::byId).filter(Objects::nonNull).toList(), Trigger.byId(trigger)));

	public Spell {
		// Anything past MAX_GLYPHS is silently dropped, and the copy makes glyphs immutable
		// however it was passed in.
		glyphs = List.copyOf(glyphs.subList(0, Math.min(glyphs.size(), MAX_GLYPHS)));
	}

	public static Spell of(Trigger trigger, Glyph... glyphs) {
		return new Spell(List.of(glyphs), trigger);
	}

	public Spell withTrigger(Trigger t) {
		return new Spell(glyphs, t);
	}

	/**
	 * @return why the spell is malformed, or null if it's a valid cast
	 */
	public String problem() {
		if (glyphs.isEmpty())
			return "spell.melnevex_adventure.problem.empty";
		// A spell is rejected unless its first glyph is a FORM; the loop below starts at index 1
		// for that reason.
		if (glyphs.getFirst().kind() != Glyph.Kind.FORM)
			return "spell.melnevex_adventure.problem.form_first";
		boolean effect = false;
		for (int i = 1; i < glyphs.size(); i++) {
			Glyph g = glyphs.get(i);
			if (g.kind() == Glyph.Kind.FORM)
				return "spell.melnevex_adventure.problem.one_form";
			if (g.kind() == Glyph.Kind.EFFECT)
				effect = true;
			// augments other than WIDEN must come after at least one effect
			if (g.kind() == Glyph.Kind.AUGMENT && g != Glyph.WIDEN && !effect)
				return "spell.melnevex_adventure.problem.augment_first";
		}
		if (!effect)
			return "spell.melnevex_adventure.problem.no_effect";
		return null;
	}

	public boolean valid() {
		return problem() == null;
	}

	public Glyph form() {
		// An empty spell falls back to SELF here, so callers never get null even for invalid
		// spells.
		return glyphs.isEmpty() ? Glyph.SELF : glyphs.getFirst();
	}

	/** Every WIDEN — each one adds two blocks to the burst radius. */
	public int widen() {
		// Glyph order doesn't matter here; e.g. two WIDENs give a burst radius of 3 + 2·2 = 7.
		return (int) glyphs.stream().filter(g -> g == Glyph.WIDEN).count();
	}

	/**
	 * The chain in execution order: each effect with its attached modifiers.
	 */
	public List<Step> steps() {
		List<Step> out = new ArrayList<>();
		Glyph effect = null;
		int amp = 0, ext = 0;
		for (Glyph g : glyphs) {
			if (g.kind() == Glyph.Kind.EFFECT) {
				// An effect's Step is closed only when the next effect starts or the list ends, so
				// modifiers attach to the nearest effect before them.
				if (effect != null)
					out.add(new Step(effect, amp, ext));
				effect = g;
				// Modifiers that come before the first effect are discarded when that effect
				// resets the counts.
				amp = ext = 0;
			} else if (g == Glyph.AMPLIFY) {
				amp++;
			} else if (g == Glyph.EXTEND) {
				ext++;
			}
		}
		if (effect != null)
			out.add(new Step(effect, amp, ext));
		return out;
	}

	/**
	 * What the spell costs before arcana's discount.
	 */
	public double baseCost() {
		// The form and every WIDEN are charged once for the whole spell, not once per step.
		double cost = form().cost() + widen() * Glyph.WIDEN.cost();
		for (Step s : steps())
			cost += s.cost();
		return cost;
	}

	/** The Arcana a spell needs to be cast at all. */
	public int arcanaNeeded() {
		// The requirement is the highest glyph's Arcana level, not a sum; a spell with no glyphs
		// needs 0.
		return glyphs.stream().mapToInt(Glyph::arcana).max().orElse(0);
	}

	/**
	 * A readable breakdown: one line for the form, one per effect.
	 */
	public List<Component> describe(double spellPower) {
		List<Component> lines = new ArrayList<>();
		String form = form().id();
		if (form().equals(Glyph.BURST))
			lines.add(Component.translatable("spell.melnevex_adventure.form.burst", 3 + 2 * widen()));
		else
			lines.add(Component.translatable("spell.melnevex_adventure.form." + form));
		for (Step s : steps()) {
			double p = s.power() * spellPower;
			double d = s.duration();
			lines.add(Component.translatable("spell.melnevex_adventure.effect." + s.effect().id(),
					SpellCaster.amountText(s.effect(), p, d)));
		}
		return lines;
	}
}
