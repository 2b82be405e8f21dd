package com.melnevex.magic.cast;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.spell.Spell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * Who a spell may be aimed at. Forms and behaviours read this; they never carry their
 * own notion of hostility.
 */
public final class Aim {

    /** Could {@code effect} lawfully reach {@code target}? The caster and non-harmful effects
     *  always reach; harmful ones are filtered through {@link #mayTarget}. */
    public static boolean reaches(Entity caster, Glyph effect, Entity target) {
        // Self-targeting short-circuits before any allegiance check, so a caster can always land
        // harmful effects on itself.
        if (target == caster) return true;
        if (!effect.effect().harmful()) return true;
        // Each effect supplies its own PvP game rule, so two harmful effects in one spell can be
        // allowed or refused independently.
        return mayTarget(caster, target, effect.effect().pvpRule());
    }

    /** Spell-level filter: could ANY of the spell's effects lawfully reach {@code target}?
     *  The caster is always aimable. */
    public static boolean aims(Entity caster, Spell spell, Entity target) {
        // Checked here as well as in reaches so a spell with no steps still aims at its caster.
        if (target == caster) return true;
        for (Spell.Step step : spell.steps()) {
            if (reaches(caster, step.effect(), target)) return true;
        }
        return false;
    }

    /**
     * May the caster target this entity? Allies are always refused; everyone else only
     * when {@link Allegiance#harm} allows it under the given game rule (null for none).
     */
    public static boolean mayTarget(Entity caster, Entity target, @Nullable GameRule<Boolean> rule) {
        // Repeats the self check so callers going straight through mayHarm also always reach the
        // caster.
        if (target == caster) return true;
        // Allies are refused before harm is consulted, so no game rule can open an allied target.
        return !Allegiance.allied(caster, target)
                && Allegiance.harm(caster, target, rule).allowed();
    }

    /** {@link #mayTarget} without a game rule. */
    public static boolean mayHarm(LivingEntity caster, LivingEntity target) {
        // With a null rule only allegiance and harm decide; no PvP game rule is consulted.
        return mayTarget(caster, target, null);
    }

    private Aim() {}
}
