package com.melnevex.magic.school.time;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The glyphs of the Time school.
 *
 * <strong>What Time gives is paid back as debt.</strong> The ledger is
 * {@link TimeContent#TIME_DEBT}, and a cast that would push a target past the
 * ceiling is refused up front.
 *
 * <strong>Exclusion.</strong> Quickening and Lagging cancel each other.
 *
 * <pre>
 *   tier I   quicken, lag
 *   tier II  recall
 *   tier III stasis
 * </pre>
 */
public final class TimeGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS =
            Glyphs.create("melnevex_magic");

    /** Seconds of quickening per unit of duration. */
    public static final double QUICKEN_SECONDS = 8.0;

    /** Seconds of lag per unit of duration. */
    public static final double LAG_SECONDS = 4.0;

    /** Seconds of time debt a recall charges. */
    public static final double RECALL_DEBT_SECONDS = 3.0;

    /** The most time debt a target may owe, in seconds. */
    public static final double DEBT_CEILING_SECONDS = 60.0;

    // -------------------------------------------------------- tier I

    /**
     * Speeds the targets up.
     *
     * <p><strong>Strict.</strong> The whole boost is checked against the debt
     * ceiling before anything happens; if any target would cross it, the cast
     * is refused.</p>
     */
    public static final DeferredHolder<Glyph, Glyph> QUICKEN =
            GLYPHS.register("quicken", () -> Glyph.effect(new EffectBehaviour() {

        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            Spell.Step step = stepOf(ctx.spell(), id("quicken"));
            // The whole boost is checked up front: any target that would
            // cross the ceiling refuses the cast.
            int boost = step == null ? 0
                    : quickenTicks(step, step.power() * ctx.spellPower());
            // One target over the limit refuses the cast for every target. None is quickened in
            // part.
            for (var t : targets.entities()) {
                // Debt already owed plus the full boost must stay within the ceiling. At 1,150
                // owed ticks, a 160-tick boost gives 1,310, over 1,200, so the cast is refused.
                if (TimeContent.owed(t) + boost > ceilingTicks()) {
                    return refuse(ctx, t);
                }
            }
            return Prepared.GO;
        }

        @Override public void onEntity(CastContext ctx, Spell.Step step,
                double power, LivingEntity target) {
            ctx.condition(target, TimeContent.QUICKENED.get(), 1,
                    quickenTicks(step, power));
            ctx.level().sendParticles(ParticleTypes.WAX_OFF,
                    target.getX(), target.getY(0.5), target.getZ(),
                    6, 0.3, 0.4, 0.3, 0.1);
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(QUICKEN_SECONDS * duration * Math.max(1, power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // The quoted share is always 30, whatever the power or step.
            int kept = Math.round(30);
            // Names the quickened share and the time debt that follows it.
            return Quote.none().leaves(Say.leaves("quickened", kept),
                                   Say.condition(TimeContent.TIME_DEBT));
        }
    }).school(School.TIME).tier(Tier.I).cost(3).arcana(2)
      .color(0xFFF0D8A0).cancels(id("lag")).build());

    /**
     * Slows the targets down. The caster is never lagged, and bosses take
     * half the duration.
     */
    public static final DeferredHolder<Glyph, Glyph> LAG =
            GLYPHS.register("lag", () -> Glyph.effect(new EffectBehaviour() {

        @Override public void onEntity(CastContext ctx, Spell.Step step,
                double power, LivingEntity target) {
            // The caster cannot lag themselves.
            if (target == ctx.caster()) return;

            int ticks = lagTicks(step, power);
            // Bosses take half.
            if (target.typeHolder().is(Tags.EntityTypes.BOSSES)) ticks /= 2;
            ctx.condition(target, TimeContent.LAGGED.get(), 1, ticks);
            ctx.level().sendParticles(ParticleTypes.WAX_ON,
                    target.getX(), target.getY(0.5), target.getZ(),
                    6, 0.3, 0.4, 0.3, 0.02);
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(LAG_SECONDS * duration * Math.max(1, power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Names both the lag and the catching up that follows.
            return Quote.none().leaves(Say.condition(TimeContent.LAGGED),
                    Say.leaves("catches_up"));
        }

        @Override public boolean harmful() { return true; }
    }).school(School.TIME).tier(Tier.I).cost(7).arcana(3)
      .color(0xFFB89A62).cancels(id("quicken")).build());

    // -------------------------------------------------------- tier II

    /**
     * Returns the caster to an earlier moment and charges a fixed time debt
     * for it.
     *
     * <strong>Refusals.</strong> The debt ceiling and the availability of a
     * moment to return to are both judged before anything is debited or
     * moved.
     */
    public static final DeferredHolder<Glyph, Glyph> RECALL =
            GLYPHS.register("recall", () -> Glyph.effect(new EffectBehaviour() {

        // Only applies when the caster is a player among the targets.
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            // For a non-player caster, or a player outside the targets, the cast goes ahead and
            // recall does nothing here.
            if (!(ctx.caster() instanceof ServerPlayer player)
                    || !targets.entities().contains(player)) return Prepared.GO;

            // Checked before a moment is looked up, so a refusal over the ceiling moves nothing
            // and charges nothing.
            if (TimeContent.owed(player) + debtTicks() > ceilingTicks())
                return refuse(ctx, player);

            var moment = Recall.back(player);
            // No moment gives the "recall_none" message. A moment that does not fit gives
            // "recall_taken".
            if (moment == null || !Recall.fits(player, moment)) {
                if (!ctx.quiet()) player.sendOverlayMessage(
                        Component.translatable("message.melnevex_magic.stopped."
                        + (moment == null ? "recall_none" : "recall_taken")));
                return Prepared.REFUSE;
            }

            // The debt is charged only once the jump actually happens.
            return Prepared.then(() -> {
                // The jump comes before the debt, so the debt applies to the player where the jump
                // leaves them.
                Recall.go(player, moment);
                ctx.condition(player, TimeContent.TIME_DEBT.get(), 1,
                        debtTicks());
            });
        }

        @Override public String amount(double power, double duration) {
            // Fixed at 3 seconds, the same as RECALL_DEBT_SECONDS and debtTicks() / 20. Keep these
            // three in step.
            return CommonGlyphs.whole(RECALL_DEBT_SECONDS);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none()
                    .leaves(Say.leaves("afterimage"),
                            Say.leaves("time_debt", CommonGlyphs.whole(RECALL_DEBT_SECONDS)));
        }
    }).school(School.TIME).tier(Tier.II).cost(15).arcana(8)
      .color(0xFFE2C48C).build());

    // -------------------------------------------------------- tier III

    /**
     * Holds the area around the spell's point still for a time.
     */
    public static final DeferredHolder<Glyph, Glyph> STASIS =
            GLYPHS.register("stasis", () -> Glyph.effect(new EffectBehaviour() {

        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            if (!(ctx.caster() instanceof ServerPlayer player)) return Prepared.GO;
            Spell.Step step = stepOf(ctx.spell(), id("stasis"));
            // With no stasis step the duration defaults to 1.
            int ticks = Stasis.ticks(step == null ? 1 : step.duration());
            // Area shapes widen the radius by the spell's reach; otherwise
            // it is a fixed two blocks.
            double reach = targets.area() ? 3 + ctx.spell().reach() : 2;
            return Prepared.then(() -> Stasis.begin(player,
                                       targets.point(), reach, ticks));
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(Stasis.ticks(duration) / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            double second = Stasis.ticks(step.duration()) / 20.0;
            // The quoted total is four times the seconds, per target.
            return Quote.perTarget(4 * second, Say.work("stasis",
                            CommonGlyphs.whole(4), CommonGlyphs.whole(second)))
                    .leaves(Say.condition(TimeContent.STILLED),
                            Say.leaves("banked"));
        }
    }).school(School.TIME).tier(Tier.III).cost(12).arcana(12)
      .color(0xFFFFE6B0).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private TimeGlyphs() {}

    // ------------------------------------------------------------------

    /** 8 seconds (160 ticks) of quickening per unit of duration, scaled by
     *  power of at least 1. */
    public static int quickenTicks(Spell.Step step, double power) {
        // At duration 1.5 and power 0.5 (raised to 1) this gives round(240) = 240 ticks, 12
        // seconds.
        return (int) Math.round(160 * step.duration() * Math.max(1, power));
    }

    /** 4 seconds (80 ticks) of lag per unit of duration, scaled by power of
     *  at least 1. */
    public static int lagTicks(Spell.Step step, double power) {
        // At duration 2 and power 1.25 this gives 80 * 2 * 1.25 = 200 ticks, 10 seconds.
        return (int) Math.round(80 * step.duration() * Math.max(1, power));
    }

    /** The fixed debt a recall charges: 3 seconds, 60 ticks. */
    public static int debtTicks() {
        return (int) Math.round(60.0);
    }

    /** The debt ceiling in ticks: 60 seconds. */
    public static long ceilingTicks() {
        // 60 seconds at 20 ticks a second, matching DEBT_CEILING_SECONDS.
        return Math.round(1200.0);
    }

    /** This spell's own step for the given effect, or null if it has none. */
    static Spell.@Nullable Step stepOf(Spell spell, Identifier effect) {
        // Returns the first matching step, so later steps with the same effect are ignored.
        for (Spell.Step s : spell.steps())
            if (s.effect().id().equals(effect)) return s;
        return null;
    }

    /** Refuses the cast because a target's debt would cross the ceiling,
     *  telling the caster unless the cast is quiet. */
    static EffectBehaviour.Prepared refuse(CastContext ctx, LivingEntity who) {
        // The debt shown is the target's, but the message goes to the casting player, if there is
        // one.
        var player = ctx.player();
        if (player != null && !ctx.quiet()) player.sendOverlayMessage(
                Component.translatable("message.melnevex_magic.stopped."
                + "time_ceiling", who.getDisplayName(),
                String.format(Locale.ROOT, "%.0f",
                        TimeContent.owed(who) / 20.0),
                CommonGlyphs.whole(ceilingTicks() / 20.0)));
        return EffectBehaviour.Prepared.REFUSE;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
