package com.melnevex.magic.cast;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Combo;
import com.melnevex.magic.spell.Spell;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Casts spells: forms find the targets, behaviours act, tuft pays, progress accrues.
 */
public final class SpellCaster {
    /** Lets other systems refuse casts and hear about finished ones. */
    public interface Hook {
        /** A message why this player may NOT cast right now, or null. */
        default @Nullable Component refuse(ServerPlayer caster, Spell spell) { return null; }

        /** Called after a spell was actually cast. */
        default void cast(ServerPlayer caster, Spell spell) { }
    }
    /**
     * Copy-on-write so hooks may register while a cast is iterating them.
     */
    private static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();
    public static void hook(Hook hook) { HOOKS.add(hook); }

    /** The up-front tuft price of the spell at the player's current place. The full
     *  breakdown is a {@link SpellPrice}. */
    public static float cost(ServerPlayer player, Spell spell) {
        return (float) price(player, spell, Place.of(player.level(), player)).upFront();
    }

    public static SpellPrice price(ServerPlayer player, Spell spell, Place place) {
        return SpellPrice.of(player, spell, place);
    }

    public static boolean cast(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, boolean quiet) {
        Glyph form = spell.form();
        // Invalid spells and spells without a form fail silently, even when not quiet.
        if (!spell.valid() || form == null) return false;
        // Gates before anything: an overwhelmed nerve, too little arcana, a glyph the player
        // may not cast, or a hook that refuses.
        if (Nerve.overwhelmed(player)) {
            if (!quiet) player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.overwhelmed"));
            return false;
        }
        // The nerve is checked before arcana, glyph access and hooks, so an overwhelmed caster
        // sees only that message.
        CasterProgress progress = CasterProgress.get();
        if (progress.level(player) < spell.arcanaNeeded()) {
            if (!quiet) player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.arcana", spell.arcanaNeeded()));
            return false;
        }
        for (Glyph g : spell.glyphs()) {
            Component why = Access.whyNotCast(player, g);
            if (why != null) {
                if (!quiet) player.sendOverlayMessage(why);
                return false;
            }
        }
        for (Hook hook : HOOKS) {
            Component why = hook.refuse(player, spell);
            if (why != null) { if (!quiet) player.sendOverlayMessage(why); return false; }
        }

        ServerLevel level = player.level();
        // One survey of the surroundings, shared by the form, the price and every effect.
        Place place = Place.of(level, player);
        SpellPrice price = price(player, spell, place);
        if (price.refusal() != null) {
            if (!quiet) player.sendOverlayMessage(price.refusal());
            return false;
        }
        // The whole up-front bill must be affordable before anything happens.
        float upFront = (float) price.upFront();
        if (!Tuft.has(player, upFront)) {
            if (!quiet) tuftMessage(player, upFront);
            return false;
        }
        CastLedger ledger = new CastLedger(player);
        CastContext ctx = new CastContext(player, level, spell, forced, quiet,
                player.getAttributeValue(MagicAttributes.SPELL_POWER), place, ledger);
        // Targets are found once and shared by every effect, the visuals and the hit
        // notifications.
        Targets targets = form.form().find(ctx);

        // Prepare every effect first; if any refuses, nothing is cast.
        Map<Glyph, @Nullable Runnable> after = new IdentityHashMap<>();
        for (Spell.Step step : spell.steps()) {
            // Keyed by identity: a glyph used in several steps is prepared once, and its follow-up
            // runs after its first step.
            if (after.containsKey(step.effect())) continue; // shared effect, already prepared
            EffectBehaviour.Prepared prepared = step.effect().effect().prepare(ctx, targets);
            // A refusal here returns before any tuft is spent, so nothing happens and nothing is
            // charged.
            if (!prepared.go()) return false;
            after.put(step.effect(), prepared.after());
        }

        // Pay before the first effect acts.
        if (!Tuft.spend(player, upFront)) {
            if (!quiet) tuftMessage(player, upFront);
            return false;
        }

        // The up-front bill is booked per school so progress and total() include it alongside
        // charges made by behaviours.
        for (SpellPrice.Line line : price.lines()) ledger.charged(line.school(), line.upFront());
        // The casting shows with the first effect's color so a glance tells what it does.
        int rgb = spell.steps().isEmpty() ? 0xFFFFFF
                : spell.steps().getFirst().effect().color() & 0xFFFFFF;
        form.form().show(ctx, targets, rgb);

        int i = 0;
        List<SpellPrice.Line> lines = price.steps();
        List<Spell.Step> steps = spell.steps();
        Combo combo = spell.combo();
        for (Spell.Step step : steps) {
            // The per-step price lines are in step order, offset past the form line, so the index
            // stays in step with the loop.
            double placeFactor = lines.get(i++).quote().multiplier();
            if (combo != null && combo.consumes(step)) {
                // Consumed non-leading steps do nothing themselves; their power is expected to be
                // handled by the leading step.
                if (combo.leads(spell, step)) // only the leading step casts the combo
                    combo.behaviour().cast(ctx, targets, step, step.power() * ctx.spellPower() * placeFactor);
            } else {
                apply(ctx, step, placeFactor, targets);
            }
            // Removing the entry ensures a shared effect's follow-up runs only once, after its
            // first step.
            Runnable then = after.remove(step.effect());
            if (then != null) then.run();
        }
        // Progress follows only a completed cast.
        progress.spent(player, (float) ledger.total());
        Progression.afterCast(player, spell, ledger);

        // Every other player hit learns what hit them.
        for (LivingEntity hit : targets.entities()) {
            // The caster is excluded, even when it is among the targets.
            if (hit instanceof ServerPlayer other && other != player)
                Progression.hitBy(other, spell);
        }
        if (!quiet && ledger.stopped() != null) player.sendOverlayMessage(ledger.stopped());
        level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.PLAYERS, 0.5f, 1.4f);
        for (Hook hook : HOOKS) hook.cast(player, spell);
        return true;
    }

    private static void tuftMessage(ServerPlayer player, float cost) {
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.tuft",
                Say.n(cost), String.format(Locale.ROOT, "%.0f", Tuft.get(player))));
    }

    private static void apply(CastContext ctx, Spell.Step step, double placeFactor, Targets targets) {
        EffectBehaviour effect = step.effect().effect();
        // The place's multiplier is folded in here, once, for every effect.
        double power = step.power() * ctx.spellPower() * placeFactor;
        for (LivingEntity e : targets.entities()) {
            // Each harmful effect filters targets here with its own PvP rule, so one step may skip
            // a target another step hits.
            if (!Aim.reaches(ctx.caster(), step.effect(), e)) continue;
            effect.onEntity(ctx, step, power, e);
            // A small visible stamp so you can see a spell actually happened.
            ctx.level().sendParticles(CastVisuals.dust(step.effect().color()),
                    e.getX(), e.getY(0.6), e.getZ(),
                    10, 0.3, 0.4, 0.3, 0.0);
        }
        // The budget counts successful block edits only; refused cells do not use it up.
        int budget = effect.blockBudget(step, power);
        for (BlockPos pos : targets.blocks()) {
            // A budget of zero or less edits no blocks at all.
            if (budget <= 0) break;
            if (!ctx.mayEdit(pos)) continue;
            if (!effect.onBlock(ctx, step, power, targets, pos)) continue;
            budget--;
        }
    }

    private SpellCaster() {}
}
