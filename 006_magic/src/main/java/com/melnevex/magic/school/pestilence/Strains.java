package com.melnevex.magic.school.pestilence;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.Illnesses;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * The bridge from this school to {@link Illnesses}, kept in one place so the magic names the
 * mechanic rather than restating it.
 */
public final class Strains {
    /** Illness duration, in ticks, that a cast strikes with. */
    public static final int CAST_TICKS = 2 * 60 * 20;

    /** Immunity, in ticks, left by a cast strike and by a phage. */
    public static final int CAST_IMMUNITY = 20 * 60 * 20;

    /**
     * One minute at 20 ticks a second, which is 1200 ticks.
     */
    public static final int RIPEN_FEED = 60 * 20;

    /**
     * The ladder: the strains in the order they grow.
     * <pre>
     *   food_poisoning → common_cold → spore_lung → influenza → wound_infection
     *     → weakness → marrow_blight → organ_failure
     * </pre>
     */
    public static final List<Identifier> LADDER = List.of(
            CoreIllnesses.FOOD_POISONING,
            CoreIllnesses.COMMON_COLD,
            CoreIllnesses.SPORE_LUNG,
            CoreIllnesses.INFLUENZA,
            CoreIllnesses.WOUND_INFECTION,
            PestilenceConditions.WEAKNESS,
            PestilenceConditions.MARROW_BLIGHT,
            PestilenceConditions.ORGAN_FAILURE);

    /** The rung a strain sits on, or -1 for one off the ladder. */
    public static int rung(Identifier strain) {
        return LADDER.indexOf(strain);
    }

    /** The next rung up, if there is one. */
    public static Optional<Identifier> next(Identifier strain) {
        var at = rung(strain);
        // An id that is not on the ladder gives -1, which is refused by the at >= 0 check, so it
        // has no next rung.
        return at >= 0 && at + 1 < LADDER.size() ? Optional.of(LADDER.get(at + 1)) : Optional.empty();
    }

    /**
     * The strain's depth, read from the illness registry; 0 for a strain it does not carry.
     */
    public static int depth(Identifier strain) {
        return Illnesses.get(strain).map(i -> i.depth()).orElse(0);
    }

    /**
     * Arcana required to cast a strain of this depth.
     */
    public static int arcanaFor(Identifier strain) {
        return switch (depth(strain)) {
            // A depth of 0 also covers strains that are not registered, but whyNot refuses those
            // before arcana is ever checked.
            case 0, 1 -> 0;
            case 2 -> 8;
            case 3 -> 20;
            // Every depth from 4 upward needs the same 35 arcana.
            default -> 35;
        };
    }

    /**
     * The ledger cost of casting a strain on one target: four per depth, at least four.
     */
    public static double tuftFor(Identifier strain) {
        // As an example, depth 3 costs 12, and depths 0 and 1 both cost 4.
        return 4 * Math.max(1, depth(strain));
    }

    /**
     * Has the caster met this strain enough to wear it?
     *
     * <p>True when the caster is immune to it or cannot catch it at all; false for a strain missing
     * from the registry.
     */
    public static boolean survived(LivingEntity caster, Identifier strain) {
        Illness illness = Illnesses.get(strain).orElse(null);
        if (illness == null) return false;
        // A caster that cannot catch the strain counts as having survived it, so it may cast the
        // strain without ever having been ill with it.
        return Illnesses.immune(caster, strain) || !illness.takesIn(caster);
    }

    /**
     * Why this strain cannot be cast by this caster, or {@code null} when it can.
     */
    public static @Nullable Component whyNot(LivingEntity caster, @Nullable Identifier strain) {
        if (strain == null) return say("no_vial");
        if (Illnesses.get(strain).isEmpty()) return say("no_strain");
        if (!survived(caster, strain)) return say("not_survived", name(strain));
        return null;
    }

    /**
     * May the caster's working reach this living thing at all?
     *
     * <p>Always itself, never an ally; otherwise as {@link Allegiance#harm} rules under the given
     * game rule.
     */
    public static boolean mayReach(LivingEntity caster, LivingEntity target,
                                   GameRule<Boolean> pvp) {
        if (caster == target) return true;
        // An ally is refused before the pvp rule is consulted, whatever that rule says.
        if (Allegiance.allied(caster, target)) return false;
        return Allegiance.harm(caster, target, pvp).allowed();
    }

    /**
     * Strikes the target with the strain for {@link #CAST_TICKS}, leaving {@link #CAST_IMMUNITY}.
     */
    public static Optional<Condition> cast(LivingEntity target, Identifier strain, Origin origin) {
        Illness illness = Illnesses.get(strain).orElse(null);
        if (illness == null) return Optional.empty();
        return Illnesses.strike(target, illness, origin, CAST_TICKS, CAST_IMMUNITY);
    }

    /**
     * Inoculation: strikes the host with the strain, if the host can catch it.
     */
    public static Optional<Condition> inoculate(LivingEntity host, Identifier strain) {
        Illness illness = Illnesses.get(strain).orElse(null);
        if (illness == null || !illness.takesIn(host)) return Optional.empty();
        return Illnesses.strike(host, illness,
                Origin.ability(PestilenceConditions.id("inoculation"),
                        Component.translatable("message.melnevex_magic.pestilence.inoculation"), host),
                CAST_TICKS, CAST_IMMUNITY);
    }

    /**
     * A counter-work's own effect: unmake one strain by drawing it out.
     *
     * <p>Cures the strain and, when it was present or is registered, immunises against it. Returns
     * whether there was anything to draw.
     */
    public static boolean phage(LivingEntity target, Identifier strain, Component by) {
        boolean had = Conditions.cure(target, strain, by);
        // A registered strain still grants immunity when the target did not have it, so a phage
        // cast on a healthy target protects it in advance.
        if (had || Illnesses.get(strain).isPresent()) Illnesses.immunise(target, strain, CAST_IMMUNITY);
        return had;
    }

    /** The deepest strain showing on this victim — what a touch samples when there are several. */
    public static Optional<Identifier> worst(LivingEntity target) {
        Identifier best = null;
        // The search starts at -1 so that a showing illness of depth 0, such as an unregistered
        // one, can still be chosen.
        int deepest = -1;
        for (var c : Illnesses.showing(target)) {
            int depth = depth(c.kind());
            // Strict greater-than means that on a tie the first illness in showing order wins.
            if (depth > deepest) { deepest = depth; best = c.kind(); }
        }
        return Optional.ofNullable(best);
    }

    /** Remove a strain by name. */
    public static boolean end(LivingEntity target, Identifier strain) {
        return Conditions.end(target, strain, EndReason.REMOVED);
    }

    public static Component name(Identifier strain) {
        return Component.translatable(ConditionKind.nameKey(strain));
    }

    /**
     * Is this id a condition kind the registry actually carries?
     */
    public static boolean known(Identifier id) {
        return ConditionKinds.get(id).isPresent();
    }

    /** This school's corner of the lang file — kept here so the prefix appears once. */
    static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.pestilence." + key, args);
    }

    static boolean player(Entity entity) {
        return entity instanceof Player;
    }

    private Strains() {
    }
}
