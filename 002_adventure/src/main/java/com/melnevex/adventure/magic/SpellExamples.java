/*
 * Holds a fixed catalogue of ready-made spells, each keyed by a string id. Each spell is built
 * through Spell.of, so it goes through Spell's glyph limit. byId scans the list and gives null for
 * an unknown id.
 */
package com.melnevex.adventure.magic;

import java.util.List;

/**
 * Ready-made spells, each listed under an id.
 */
public final class SpellExamples {

	/** A listed spell with the id its lang key is built from. */
	public record Example(String id, Spell spell) {
		/**
		 * The key is a fixed prefix followed by the id, so each id needs a matching lang entry.
		 */
		public String langKey() {
			return "spell.melnevex_adventure.example." + id;
		}
	}

	public static final List<Example> ALL = List.of(
			new Example("firebolt", Spell.of(Spell.Trigger.CAST, Glyph.BOLT, Glyph.HARM, Glyph.IGNITE)),
			new Example("mend", Spell.of(Spell.Trigger.CAST, Glyph.SELF, Glyph.HEAL, Glyph.AMPLIFY)),
			new Example("frost_nova", Spell.of(Spell.Trigger.CAST, Glyph.BURST, Glyph.FREEZE, Glyph.HARM)),
			new Example("verdant_burst", Spell.of(Spell.Trigger.CAST, Glyph.BURST, Glyph.WIDEN, Glyph.GROW)),
			new Example("blink", Spell.of(Spell.Trigger.CAST, Glyph.TOUCH, Glyph.BLINK)),
			new Example("miners_light", Spell.of(Spell.Trigger.CAST, Glyph.TOUCH, Glyph.LIGHT)),
			new Example("thorns", Spell.of(Spell.Trigger.ON_HURT, Glyph.TOUCH, Glyph.HARM, Glyph.PUSH)),
			new Example("vigil", Spell.of(Spell.Trigger.PULSE, Glyph.SELF, Glyph.HEAL)));

	/**
	 * A linear scan that returns the first match, or null when no example has the id.
	 */
	public static Example byId(String id) {
		for (Example e : ALL)
			if (e.id.equals(id))
				return e;
		return null;
	}

	private SpellExamples() {
	}
}
