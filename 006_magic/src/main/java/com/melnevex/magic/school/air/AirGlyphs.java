package com.melnevex.magic.school.air;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Air: knockback, updraft and two kinds of breath. All air work is Tuft, and it is costed
 * against the place of the cast.
 */
public final class AirGlyphs {

    /**
     * All four air glyphs go into this one register under the "melnevex_magic" namespace.
     * register(modBus) must attach it before the registry events fire.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    // ---- Tuft-Standard wind constants
    public static final double GUST_M3 = 40;
    public static final double GUST_SPEED = 20;
    public static final double BREATH_M3 = 0.003; // one lungful
    public static final double BUBBLE_M3 = 0.1;
    public static final double BREATHE_REACH_M = 16;
    public static final int BUBBLE_SECONDS = 480;

    public static final DeferredHolder<Glyph, Glyph> GUST = GLYPHS.register("gust", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // It blows away from the caster: the caster is pushed back against its own look;
            // anyone else is pushed away from the caster.
            Vec3 away = target == ctx.caster() ? ctx.look().reverse()
                    : target.position().subtract(ctx.caster().position()).normalize();
            // Horizontal push scales freely with power, but the lift is capped at 1.5 power. For
            // example, power 3 gives 3.6 across and 0.525 up.
            target.push(away.x * 1.2 * power, 0.35 * Math.min(1.5, power), away.z * 1.2 * power);
            // The push is applied on the server, so the client must be told to correct the
            // velocity.
            target.syncVelocity = true; // server-applied push: the client must be corrected
            ctx.level().sendParticles(ParticleTypes.GUST, target.getX(), target.getY(0.5), target.getZ(), 1, 0, 0, 0, 0);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return air(place, power).leaves(Say.leaves("knockback"));
        }
        @Override public String amount(double power, double duration) { return Say.n(power); }
        @Override public boolean harmful() { return true; }
    }).school(School.AIR).tier(Tier.I).cost(3).color(0xFFD8E8F0)
            .cancels(id("draft")).build());

    // Draft: the caster is lifted and its fall reset; others are drawn toward the caster.
    // Cancels the gust.
    public static final DeferredHolder<Glyph, Glyph> DRAFT = GLYPHS.register("draft", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (target == ctx.caster()) {
                // The lift is capped at 2.0 power, at most 1.4 up. The fall reset stops the lift
                // from turning into fall damage.
                target.push(0, 0.7 * Math.min(2.0, power), 0);
                target.resetFallDistance();
            } else {
                // Others are drawn in toward the caster.
                Vec3 toward = ctx.caster().position().subtract(target.position()).normalize();
                // Without this check, a target at the caster's own position would normalize a zero
                // vector and get no horizontal pull.
                target.push(toward.x * 1.1 * power, 0.45 * Math.min(1.5, power), toward.z * 1.1 * power);
            }
            // Both the lift and the pull are server-side, so the velocity is resynced in either
            // case.
            target.syncVelocity = true;
            ctx.level().sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(), target.getZ(), 8, 0.3, 0.1, 0.3, 0.05);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return air(place, power).leaves(Say.leaves("updraft"));
        }
        @Override public String amount(double power, double duration) { return Say.n(power); }
        @Override public boolean harmful() { return true; }
    }).school(School.AIR).tier(Tier.I).cost(3).arcana(2).color(0xFFE6F4FF)
            .cancels(id("gust")).build());

    public static final DeferredHolder<Glyph, Glyph> BREATHE = GLYPHS.register("breathe", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (target == ctx.caster()) {
                target.setAirSupply(target.getMaxAirSupply());
                ctx.level().sendParticles(ParticleTypes.BUBBLE, target.getX(), target.getEyeY(), target.getZ(), 10, 0.2, 0.2, 0.2, 0.05);
            } else {
                // Other targets lose 150 air per cast, floored at 0, plus breathlessness for 120
                // ticks per unit of duration.
                target.setAirSupply(Math.max(0, target.getAirSupply() - 150));
                ctx.condition(target, ElementConditions.BREATHLESS.get(), 1, (int) Math.round(120 * step.duration()));
            }
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Too deep underwater there is no air to draw.
            if (place.underwater() && place.depthM() > BREATHE_REACH_M) {
                return Quote.NONE.refuse(Say.place("no_air", Math.round(BREATHE_REACH_M)));
            }
            // Underwater the lungful must be compressed; in open air it is free.
            double work = TuftStandard.tuft(TuftStandard.compressJ(place.pressureAtm(), BREATH_M3, place.surfaceAtm()));
            Quote q = place.underwater() ? Quote.work(work, Say.work("compress", atm(place.pressureAtm())))
                                         : Quote.free(Say.work("breath"));
            return q.leaves(Say.leaves("breath"), Say.condition(ElementConditions.BREATHLESS));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(6 * duration); }
        @Override public boolean harmful() { return true; }
    }).school(School.AIR).tier(Tier.II).cost(2).arcana(5).color(0xFFB8E0F8).build());

    // Bubble: the bubble condition plus full air; the air is compressed to the place's pressure.
    public static final DeferredHolder<Glyph, Glyph> BUBBLE = GLYPHS.register("bubble", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // The duration is in ticks: 480 s × 20 ticks per second × duration. At duration 1 that
            // gives 9600 ticks.
            ctx.condition(target, ElementConditions.BUBBLE.get(), 1, (int) Math.round(BUBBLE_SECONDS * 20 * step.duration()));
            target.setAirSupply(target.getMaxAirSupply());
            ctx.level().sendParticles(ParticleTypes.BUBBLE, target.getX(), target.getEyeY(), target.getZ(), 20, 0.3, 0.3, 0.3, 0.05);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // There is no refusal here, unlike breathe, so bubble can be cast at any depth; the
            // cost simply grows with pressure.
            double work = bubbleWork(place.pressureAtm(), place.surfaceAtm());
            Quote q = Quote.work(work, Say.work("compress", atm(place.pressureAtm())));
            return q.leaves(Say.condition(ElementConditions.BUBBLE));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(8 * duration); }
    }).school(School.AIR).tier(Tier.III).cost(4).arcana(10).color(0xFFA9D8F0).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /**
     * Kinetic work of 40 m3 of air at 20 m/s, using a mass of 1.225 × factor × 40 kg. It scales
     * linearly with power, and a negative power costs nothing.
     */
    public static double gustWork(double factor, double power) {
        // 1.225 kg/m3: air density at sea level
        return TuftStandard.tuft(TuftStandard.kineticJ(1.225 * factor * GUST_M3, GUST_SPEED)) * Math.max(0, power);
    }

    public static double bubbleWork(double pressureAtm, double surfaceAtm) {
        return TuftStandard.tuft(TuftStandard.compressJ(pressureAtm, BUBBLE_M3, surfaceAtm));
    }

    /** An air cost at the place: refused underwater, otherwise scaled by the place's air factor. */
    static Quote air(Place place, double power) {
        // Both gust and draft go through this check, so neither can be cast underwater.
        if (place.underwater()) return Quote.NONE.refuse(Say.place("underwater_air"));
        double factor = place.airFactor();
        Quote q = Quote.work(gustWork(factor, power), Say.work("gust"));
        // A factor close to 1 is left unspoken.
        return Math.abs(factor - 1.0) < 0.05 ? q : q.times(factor, Say.air(place));
    }

    /**
     * Uses the root locale so the decimal mark is always a dot, whatever the server locale is. For
     * example, 2.04 is shown as "2.0".
     */
    static String atm(double atm) { return String.format(Locale.ROOT, "%.1f", atm); }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private AirGlyphs() {}
}
