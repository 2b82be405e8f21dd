package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/** An effect's effects: what it does to what the form found. */
public non-sealed interface EffectBehaviour extends GlyphBehaviour {
    // Every effect reports EFFECT; the kind is not overridable per effect.
    @Override
    default Glyph.Kind kind() {
        return Glyph.Kind.EFFECT;
    }

    /** Applies the effect to one living entity the form found. Does nothing by default. */
    default void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
    }

    /** Applies the effect to one block the form found; returns whether it did anything. */
    default boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
        // False tells the caller nothing changed on the block.
        return false;
    }

    default int blockBudget(Spell.Step step, double power) {
        // No blocks by default, so onBlock gets no block budget unless an effect sets one.
        return 0;
    }

    /** The magnitude of this effect, as text. */
    default String amount(double power, double duration) {
        // One decimal by default: power 1.5 reads "1.5".
        return String.format(java.util.Locale.ROOT, "%.1f", power);
    }

    /** What this effect costs at a place; none by default. */
    default Quote quote(Place place, Spell spell, Spell.Step step, double power) {
        return Quote.NONE;
    }

    /** Decides whether the effect goes ahead on these targets; goes by default. */
    default Prepared prepare(CastContext ctx, Targets targets) {
        // GO runs the effect with nothing after it; REFUSE stops it.
        return Prepared.GO;
    }

    /** Whether this effect travels with the given form; true by default. */
    default boolean travels(Glyph form) {
        return true;
    }

    /** Whether this effect is an offence against what it hits. */
    default boolean harmful() {
        return false;
    }

    /** The gamerule that governs this effect against players, if any. */
    default net.minecraft.world.level.gamerules.@org.jspecify.annotations.Nullable GameRule<Boolean> pvpRule() {
        return null;
    }

    /**
     * The outcome of {@link #prepare}.
     *
     * @param go whether the effect goes ahead
     * @param after run afterwards, if not null
     */
    record Prepared(boolean go, @org.jspecify.annotations.Nullable Runnable after) {
        /**
         * Shared constants; neither carries an after-action.
         */
        public static final Prepared GO = new Prepared(true, null);
        public static final Prepared REFUSE = new Prepared(false, null);

        public static Prepared then(Runnable after) {
            // Always goes ahead, then runs after.
            return new Prepared(true, after);
        }
    }
}
