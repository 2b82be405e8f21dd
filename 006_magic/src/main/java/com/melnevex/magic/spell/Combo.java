package com.melnevex.magic.spell;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Quote;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A combination: a specific form carrying both a lead and a partner effect,
 * which is then handled by its own behaviour instead of the two effects.
 */
public record Combo(String id, Supplier<Glyph> form, Supplier<Glyph> lead, Supplier<Glyph> partner,
        Behaviour behaviour) {
    /**
     * Combos are held in registration order, and of() returns the first whose form and both
     * effects match, so an earlier registration wins when two could apply.
     */
    private static final List<Combo> ALL = new CopyOnWriteArrayList<>();

    public static void register(Combo combo) {
        ALL.add(combo);
    }

    public static List<Combo> all() {
        // Callers get a snapshot that cannot be modified and does not change when more combos
        // register later.
        return List.copyOf(ALL);
    }

    /** The combination this spell names, when the glyphs are met that name it. */
    public static @Nullable Combo of(Spell spell) {
        Glyph form = spell.form();
        if (form == null || ALL.isEmpty()) {
            return null;
        }
        for (Combo combo : ALL) {
            // Glyphs are compared by identity, so a combo matches only the very glyph instances
            // its suppliers return.
            if (combo.form.get() != form) {
                continue;
            }
            boolean lead = false;
            boolean partner = false;
            for (Spell.Step step : spell.steps()) {
                // The lead and partner may appear in any order and in any step; if both suppliers
                // give the same glyph, one step satisfies both.
                lead |= step.effect() == combo.lead.get();
                partner |= step.effect() == combo.partner.get();
            }
            if (lead && partner) {
                return combo;
            }
        }
        return null;
    }

    /** Whether this step is the first step of the spell carrying the lead effect. */
    public boolean leads(Spell spell, Spell.Step step) {
        for (Spell.Step s : spell.steps()) {
            if (s.effect() == lead.get()) {
                // Only the first step carrying the lead effect leads; later repeats of that effect
                // return false.
                return s.equals(step);
            }
        }
        return false;
    }

    /** Does this step belong to the combination at all. */
    public boolean consumes(Spell.Step step) {
        return step.effect() == lead.get() || step.effect() == partner.get();
    }

    public String langKey() {
        return "combo.melnevex_magic." + id;
    }

    /** What the combination does and what it is called when asked. */
    public interface Behaviour {
        /** The cost quote for the combination. */
        Quote quote(Place place, Spell spell, Spell.Step step, double power);

        /**
         * Apply the combination at the targets, which the form has already
         * resolved.
         */
        void cast(CastContext cast, Targets targets, Spell.Step dealt, double power);

        /** The amount shown in descriptions for the given power. */
        String amount(Spell spell, Spell.Step step, double power);
    }
}
