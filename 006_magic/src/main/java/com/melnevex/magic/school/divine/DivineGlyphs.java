package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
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

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** The divine school's glyphs: Bless and Cleanse. */
public final class DivineGlyphs {

    /**
     * All divine glyphs register under this mod namespace; the holders below only resolve after
     * register has run on the mod bus.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Favour a Bless cast costs. */
    public static final float BLESS_FAVOUR = 5f;
    /** Favour a Cleanse cast costs. */
    public static final float CLEANSE_FAVOUR = 10f;

    /** Ticks a blessing lasts at a duration of one. */
    public static final int BLESS_TICKS = 6000;

    /** How long the blessing lasts under this step: {@code BLESS_TICKS} times the step's duration,
     * never less than one. */
    public static int blessTicks(Spell.Step step) {
        // Durations below one are lifted to one, so a step of 0.5 still gives 6000 ticks; a step
        // of 2.5 gives 15000.
        return (int) Math.round(BLESS_TICKS * Math.max(1, step.duration()));
    }

    /**
     * Bless I: lays the Blessed condition on allied targets. Refuses the cast when no target is an
     * ally; otherwise charges favour.
     */
    public static final DeferredHolder<Glyph, Glyph> BLESS = GLYPHS.register("bless", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    // The cast goes ahead if even one target is allied; strangers among them are
                    // skipped later in onEntity.
                    if (targets.entities().stream().noneMatch(e -> Allegiance.allied(ctx.caster(), e))) {
                        var player = ctx.player();
                        // The first target is named in the refusal; an empty target list gets the
                        // "none" message instead.
                        var unwilling = targets.entities().isEmpty() ? null : targets.entities().getFirst();
                        if (player != null && !ctx.quiet()) player.sendOverlayMessage(unwilling == null
                                ? Component.translatable("message.melnevex_magic.stopped.bless_none")
                                : Component.translatable("message.melnevex_magic.stopped.bless_stranger",
                                        unwilling.getName()));
                        return Prepared.REFUSE;
                    }
                    // Favour is only checked here; the payment runs when the cast goes off.
                    return payFavour(ctx, BLESS_FAVOUR);
                }

                @Override public void onEntity(CastContext ctx, Spell.Step step, double power,
                                               LivingEntity target) {
                    // Prepare lets a mixed group through, so each target is checked again here.
                    if (!Allegiance.allied(ctx.caster(), target)) return; // only allies are blessed
                    ctx.condition(target, DivineConditions.BLESSED.get(), 1, blessTicks(step));
                    ctx.level().sendParticles(ParticleTypes.END_ROD,
                            target.getX(), target.getY(1.0), target.getZ(), 8, 0.3, 0.4, 0.3, 0.01);
                }

                // Mirrors blessTicks at 1200 ticks a minute: a duration of one reads as 5 minutes.
                @Override public String amount(double power, double duration) {
                    // the blessing's length in minutes
                    return CommonGlyphs.whole(
                            BLESS_TICKS * Math.max(1, duration) / 1200.0);
                }

                @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none()
                            .leaves(Say.condition(DivineConditions.BLESSED),
                                    Say.leaves("favour", CommonGlyphs.whole(BLESS_FAVOUR)));
                }
            })
            .school(School.DIVINE).tier(Tier.I).cost(4).color(0xFFF4EAD2)
            .build());

    /**
     * Cleanse II: cures one cleansable bane from each target, for a favour toll.
     */
    public static final DeferredHolder<Glyph, Glyph> CLEANSE = GLYPHS.register("cleanse", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    // Cleanse charges even when no target carries a cleansable bane.
                    return payFavour(ctx, CLEANSE_FAVOUR);
                }

                @Override public void onEntity(CastContext ctx, Spell.Step step, double power,
                                               LivingEntity target) {
                    var cleansable = cleansable(target);
                    // At most one bane is lifted per target per cast, whichever cleansable comes
                    // first.
                    if (cleansable == null) return; // nothing this glyph can lift
                    Conditions.cure(target, cleansable.kind(), Component.translatable("glyph.melnevex_magic.cleanse"));
                    ctx.level().sendParticles(ParticleTypes.END_ROD,
                            target.getX(), target.getY(0.6), target.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                }

                @Override public String amount(double power, double duration) {
                    return "1";
                }

                @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(Say.leaves("cleanses"),
                            Say.leaves("favour", CommonGlyphs.whole(CLEANSE_FAVOUR)));
                }
            })
            .school(School.DIVINE).tier(Tier.II).cost(6).arcana(5).color(0xFFFFF6E0)
            .build());

    /** The first bane on {@code target} that no provider holds and whose kind either belongs to a
     * school or is a curse; null when there is none. */
    public static @Nullable Condition cleansable(LivingEntity target) {
        for (Condition c : Conditions.of(target)) {
            // Banes held by a provider are passed over.
            if (c.polarity() != Polarity.BANE || c.provider().isPresent()) continue;
            Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
            // A kind missing from ConditionKinds is never cleansed.
            if (kind.isEmpty()) continue;
            if (kind.get().school().isPresent() || kind.get().family() == Family.CURSE) return c;
        }
        return null;
    }

    /** Charge a cast an amount of favour from the player's paying power, or refuse it with a
     * message. The spend itself is deferred until the cast goes off; non-players are refused. */
    static EffectBehaviour.Prepared payFavour(CastContext ctx, float cost) {
        if (ctx.caster() instanceof ServerPlayer player) {
            // Creative players cast without paying favour.
            if (player.isCreative()) return EffectBehaviour.Prepared.GO;
            var power = Favour.payer(player);
            // The 0.0001 slack lets float rounding pass a balance that equals the cost; spend uses
            // the same slack so the two agree.
            if (power == null || Favour.of(player, power) + 0.0001f < cost) {
                if (!ctx.quiet()) player.sendOverlayMessage(power == null
                        ? Component.translatable("message.melnevex_magic.stopped.favour_none")
                        : Component.translatable("message.melnevex_magic.stopped.favour_short",
                                Math.round(cost), power.title(), Math.round(Favour.of(player, power))));
                return EffectBehaviour.Prepared.REFUSE;
            }
            // A final copy for the deferred spend to capture.
            var spent = power;
            // Spend may still fail if favour dropped between prepare and the cast going off; its
            // result is not checked here.
            return EffectBehaviour.Prepared.then(() -> Favour.spend(player, spent, cost));
        }
        // Only server players carry favour, so any other caster is refused silently.
        return EffectBehaviour.Prepared.REFUSE;
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private DivineGlyphs() {}
}
