package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.FormBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Oneiromancy's glyphs. Thread is a form: it reaches a mind along a thread of dream (a player the
 * caster is linked to or trusts), at any distance within {@link Threads#REACH}. Send carries a
 * whispered line along it; Lull lays a creature down asleep; Ward keeps phantoms off till dawn.
 */
public final class OneiroGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Seconds of lull per unit of duration. */
    public static final int LULL_SECONDS = 10;

    /** Thread: the mind held, or the one a whisper names. With neither, opens the thread tuner. */
    public static final DeferredHolder<Glyph, Glyph> THREAD = GLYPHS.register("thread", () ->
            Glyph.form(new Thread()).school(School.ONEIROMANCY).tier(Tier.II).cost(4).arcana(4)
                    .color(0xFFC9B8FF).build());

    /** Send: the line a whisper carries reaches the mind at the thread's end. */
    public static final DeferredHolder<Glyph, Glyph> SEND = GLYPHS.register("send", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A whisper goes only from one player to another, never to the caster.
            if (ctx.caster() instanceof ServerPlayer from && target instanceof ServerPlayer to && from != to) {
                Whispers.carry(from, to);
            }
        }
        // Send travels only along Thread, not along other forms.
        @Override public boolean travels(Glyph form) { return form == THREAD.get(); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("whisper"));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(1); }
    }).school(School.ONEIROMANCY).tier(Tier.II).cost(2).arcana(4).color(0xFFE6DAFF).build());

    /** Lull: a creature (never a player nor a boss) lies down asleep until the lull ends or it is hit. */
    public static final DeferredHolder<Glyph, Glyph> LULL = GLYPHS.register("lull", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (!lullable(target)) return;
            // Ticks are 10 × 20 × duration × power, and power below 1 counts as 1. For example,
            // duration 1 and power 1.5 give 300 ticks, which is 15 seconds.
            ctx.condition(target, DreamConditions.LULLED.get(), 1,
                    (int) Math.round(LULL_SECONDS * 20 * step.duration() * Math.max(1, power)));
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(DreamConditions.LULLED));
        }
        @Override public String amount(double power, double duration) {
            // This is the same figure as the ticks above, in seconds.
            return CommonGlyphs.whole(LULL_SECONDS * duration * Math.max(1, power));
        }
        @Override public boolean harmful() { return true; }
    }).school(School.ONEIROMANCY).tier(Tier.I).cost(5).arcana(2).color(School.ONEIROMANCY.accent()).build());

    /** Ward: the target is warded until dawn; phantoms are refused and turned. */
    public static final DeferredHolder<Glyph, Glyph> WARD = GLYPHS.register("ward", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A result of zero or less counts as a full day.
            long dawn = LocalTime.ticksToDawn(target.level(), target.getX());
            // The length is clamped to between 1200 and 24000 ticks; 600 ticks to dawn still wards
            // for 1200.
            int ticks = (int) Math.clamp(dawn <= 0 ? 24000L : dawn, 1200L, 24000L);
            ctx.condition(target, DreamConditions.WARDED.get(), 1, ticks);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(DreamConditions.WARDED));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(1); }
    }).school(School.ONEIROMANCY).tier(Tier.I).cost(3).arcana(2).color(DreamConditions.WARD_ACCENT).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /** Whether Lull can lay this body down: a mob, no player, no boss. */
    public static boolean lullable(LivingEntity entity) {
        // Anything in the bosses entity tag is excluded, even when it is a mob.
        return entity instanceof Mob && !(entity instanceof Player)
                && !entity.typeHolder().is(Tags.EntityTypes.BOSSES);
    }

    /** The Thread form. */
    private record Thread() implements FormBehaviour {
        @Override
        public Targets find(CastContext ctx) {
            LivingEntity caster = ctx.caster();
            if (!(caster instanceof ServerPlayer from)) return none(ctx);
            LivingEntity forced = ctx.forced();
            // A named player wins. A named non-player gives nobody, and there is no fallback to
            // the held thread. Only with nobody named is the held thread used.
            ServerPlayer to = forced instanceof ServerPlayer named ? named : forced == null ? Threads.held(from) : null;
            if (to == null) {
                // Nobody named and nobody held: the caster is shown who they could reach.
                if (forced == null && !ctx.quiet()) Whispers.openScreen(from, ctx.spell());
                return none(ctx);
            }
            // A non-null reason means the thread is refused: the cast is stopped with that reason
            // and reaches no one.
            Component why = Threads.whyNot(from, to);
            if (why != null) {
                ctx.ledger().stop(why);
                return none(ctx);
            }
            // The one target is both the entity and the block it stands on, and the spell centres
            // on that player.
            return new Targets(List.of(to), List.of(to.blockPosition()), Direction.UP, to.position(), false);
        }

        private static Targets none(CastContext ctx) {
            // No targets, and the spell centres on the caster.
            return new Targets(List.of(), List.of(), Direction.UP, ctx.caster().position(), false);
        }

        @Override
        public boolean carries(Glyph effect) {
            // Only the workings of dream go along a thread.
            return effect.school() == School.ONEIROMANCY;
        }
    }

    private OneiroGlyphs() {}
}
