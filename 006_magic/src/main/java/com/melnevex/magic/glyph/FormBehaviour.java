package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

/** A form's behaviour: where a spell lands. */
public non-sealed interface FormBehaviour extends GlyphBehaviour {
    @Override
    default Glyph.Kind kind() {
        // Every form reports FORM.
        return Glyph.Kind.FORM;
    }

    /** Finds who and where the spell reaches. */
    Targets find(CastContext ctx);

    /** Renders the shape it found. Does nothing by default. */
    default void show(CastContext ctx, Targets targets, int rgb) {
    }

    /** The numbers this form shaped. */
    default Object[] words(Spell spell) {
        // A fresh empty array, so the caller may fill or keep it.
        return new Object[0];
    }

    /** Whether this form carries the given effect; true by default. */
    default boolean carries(Glyph effect) {
        // Returning false keeps the effect off this form.
        return true;
    }

    /** The cost factor for pairing this form with the given effect; 1.0 by default. */
    default double costFactor(Glyph effect) {
        // Multiplied into the pair's cost; 1.0 leaves it unchanged.
        return 1.0;
    }
}
