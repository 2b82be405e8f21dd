/*
 * Registers the three water glyphs: Draw, Soak and Surge. Each prices its working through water(),
 * which charges the lift of the moved water's mass over the distance to it, makes it free under
 * water or in rain, and refuses it when no water is in reach. Each onEntity that acts goes through
 * wet(), which sets the wet condition for the step's duration, puts out fire on the target and
 * shows falling water. register must be handed the mod bus so the glyphs enter the registry.
 */
package com.melnevex.magic.school.water;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Water: water moved, never made. Every working needs water within {@link Place#WATER_REACH}
 * (or rain, or to be in it), and costs the lift of the water it moves.
 */
public final class WaterGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Cubic metres moved per working, per point of power. */
    public static final double DRAW_M3 = 0.2;
    /**
     * Same unit as DRAW_M3. Each quote multiplies it by max(1, power), so a weak cast still pays
     * for the full base volume: Soak at power 0.5 moves 0.05 m³, and at power 3 it moves 0.15 m³.
     */
    public static final double SOAK_M3 = 0.05;
    public static final double SURGE_M3 = 0.5;
    /** Seconds of wet per unit of duration. */
    public static final int WET_SECONDS = 30;

    /** Draw: a whip of water that pulls its target to the caster. */
    public static final DeferredHolder<Glyph, Glyph> DRAW = GLYPHS.register("draw", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A caster aimed at itself has no direction to be pulled in, so Draw does nothing to
            // it, not even wet it.
            if (target == ctx.caster()) return;
            Vec3 toward = ctx.caster().position().subtract(target.position()).normalize();
            // The horizontal pull grows with power without limit, but the lift is capped at 0.3 ×
            // 1.5 = 0.45. At power 2 the push is 1.8 along the direction to the caster and 0.45
            // up.
            target.push(toward.x * 0.9 * power, 0.3 * Math.min(1.5, power), toward.z * 0.9 * power);
            target.syncVelocity = true;
            wet(ctx, target, step);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return water(place, DRAW_M3 * Math.max(1, power)).leaves(Say.condition(ElementConditions.WET));
        }
        @Override public String amount(double power, double duration) { return Say.n(power); }
        @Override public boolean harmful() { return true; }
    }).school(School.WATER).tier(Tier.I).cost(3).color(0xFF4FA3E0).cancels(id("surge")).build());

    /** Soak: drenches what it reaches, puts out fire, and waters farmland. */
    public static final DeferredHolder<Glyph, Glyph> SOAK = GLYPHS.register("soak", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            wet(ctx, target, step);
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // Both the hit block and the one above it are tried, so fire resting on the targeted
            // block is reached. The first change returns true, so a call changes at most one
            // block.
            for (BlockPos p : new BlockPos[] {pos, pos.above()}) {
                BlockState s = ctx.level().getBlockState(p);
                // Blocks the caster may not edit are passed over.
                if (!ctx.mayEdit(p)) continue;
                if (s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)) {
                    ctx.level().removeBlock(p, false);
                    return true;
                }
                // Farmland that is already at full moisture is left alone and reports no change.
                if (s.getBlock() instanceof FarmBlock && s.getValue(FarmBlock.MOISTURE) < FarmBlock.MAX_MOISTURE) {
                    ctx.level().setBlock(p, s.setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE), Block.UPDATE_CLIENTS);
                    return true;
                }
            }
            return false;
        }
        // The budget is 16 blocks at power 1 or below; at power 2.5 it is 40.
        @Override public int blockBudget(Spell.Step step, double power) { return (int) Math.round(16 * Math.max(1, power)); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return water(place, SOAK_M3 * Math.max(1, power)).leaves(Say.condition(ElementConditions.WET));
        }
        // The shown amount is seconds of wet: a duration of 1.5 shows 45.
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(WET_SECONDS * duration); }
    }).school(School.WATER).tier(Tier.I).cost(2).color(0xFF6FB8F0).build());

    /** Surge: a wave that throws its target away from the caster; cast on oneself, it carries one forward. */
    public static final DeferredHolder<Glyph, Glyph> SURGE = GLYPHS.register("surge", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Cast on oneself, the wave follows the caster's look, which carries them forward. On
            // anyone else it points from the caster to the target, which throws the target away.
            Vec3 way = target == ctx.caster() ? ctx.look()
                    : target.position().subtract(ctx.caster().position()).normalize();
            // Surge pushes harder than Draw (1.4 against 0.9 per point of power), and its lift is
            // capped at 0.375.
            target.push(way.x * 1.4 * power, 0.25 * Math.min(1.5, power), way.z * 1.4 * power);
            target.syncVelocity = true;
            wet(ctx, target, step);
            ctx.level().sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY(0.3), target.getZ(), 20, 0.4, 0.2, 0.4, 0.1);
        }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return water(place, SURGE_M3 * Math.max(1, power)).leaves(Say.leaves("knockback"), Say.condition(ElementConditions.WET));
        }
        @Override public String amount(double power, double duration) { return Say.n(power); }
        @Override public boolean harmful() { return true; }
    }).school(School.WATER).tier(Tier.II).cost(6).arcana(4).color(0xFF2F7FC8).cancels(id("draw")).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    static void wet(CastContext ctx, LivingEntity target, Spell.Step step) {
        // Seconds become ticks at 20 a second. A duration of 1 gives 30 × 20 = 600 ticks of wet.
        ctx.condition(target, ElementConditions.WET.get(), 1, (int) Math.round(WET_SECONDS * 20 * step.duration()));
        target.clearFire();
        ctx.level().sendParticles(ParticleTypes.FALLING_WATER, target.getX(), target.getY(0.8), target.getZ(), 12, 0.3, 0.3, 0.3, 0.0);
    }

    /**
     * Moving water at the place: refused with no water in reach; otherwise the lift of its mass
     * over the distance to the water, free in rain or under water.
     */
    static Quote water(Place place, double m3) {
        // This test comes before the water-in-reach test, so rain or being under water makes a
        // working free even with no water nearby.
        if (place.underwater() || place.rain()) return Quote.free(Say.work("water_at_hand"));
        if (!place.hasWater()) return Quote.NONE.refuse(Say.place("no_water", Place.WATER_REACH));
        double kg = TuftStandard.WATER_KG * m3;
        // The distance is at least 1, so water right beside the caster still costs a one-block
        // lift. Draw at power 2 lifts WATER_KG × 0.4 kg.
        double work = TuftStandard.tuft(TuftStandard.liftJ(kg, Math.max(1, place.waterDist())));
        return Quote.work(work, Say.work("water", place.waterDist()));
    }

    /**
     * Builds the ids used in cancels(), which is how Draw and Surge each name the other.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private WaterGlyphs() {}
}
