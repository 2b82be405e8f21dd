/*
 * Registers four fire-school glyphs (kindle, freeze, smelt and warm), each an effect behaviour
 * with entity and block hooks, a block budget, a quoted cost and a shown amount. Kindle and warm
 * price their heat through the shared heat helper: it is free beside a heat source hotter than
 * body heat, and otherwise priced from the place's air temperature. Freeze prices a pump from the
 * body down to FREEZE_C. Smelt charges the fire ledger block by block as it works. Kindle and warm
 * each cancel freeze, and freeze cancels both, through identifiers built in the registry's
 * namespace.
 */
package com.melnevex.magic.school.fire;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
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

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Fire: heat moved, never made. Kindle and warm draw heat from the place (free beside a fire,
 * dear in the cold); freeze pumps heat out against the place's warmth; smelt bakes a block.
 */
public final class FireGlyphs {

    /**
     * Shares the melnevex_magic namespace with id(), so the names in each cancels list match these
     * registrations. Its entries exist only once register has given it to the mod bus.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** How much a body of this mass is warmed or cooled, in kelvin, per point of power. */
    public static final double BODY_KG = 70.0;
    /**
     * Power is floored at 1 wherever this is used, so power 0.4 still moves 10 K and power 3 moves
     * 30 K on a BODY_KG body.
     */
    public static final double KELVIN_PER_POWER = 10.0;
    /** Seconds of burning per unit of duration. */
    public static final int BURN_SECONDS = 4;
    /** The temperature a freeze works down to. */
    public static final double FREEZE_C = -10.0;
    /** What smelt turns a block into. */
    public static final Map<Block, Block> SMELTS = Map.of(
            Blocks.SAND, Blocks.GLASS,
            Blocks.RED_SAND, Blocks.GLASS,
            Blocks.COBBLESTONE, Blocks.STONE,
            Blocks.CLAY, Blocks.TERRACOTTA,
            Blocks.WET_SPONGE, Blocks.SPONGE,
            Blocks.NETHERRACK, Blocks.NETHER_BRICKS,
            Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS);
    /** What warm thaws a block into. */
    public static final Map<Block, Block> THAWS = Map.of(
            Blocks.ICE, Blocks.WATER,
            Blocks.SNOW, Blocks.AIR,
            Blocks.SNOW_BLOCK, Blocks.AIR,
            Blocks.POWDER_SNOW, Blocks.AIR,
            Blocks.FROSTED_ICE, Blocks.WATER);

    /** Kindle: sets what it strikes alight, and lights fire before a struck block. */
    public static final DeferredHolder<Glyph, Glyph> KINDLE = GLYPHS.register("kindle", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Burn time scales with both duration and power, with power floored at 1: duration 1
            // and power 2.5 give round(4 × 1 × 2.5) = 10 seconds.
            int seconds = (int) Math.round(BURN_SECONDS * step.duration() * Math.max(1, power));
            target.igniteForSeconds(seconds);
            // Scorched runs for seconds × 20 ticks, so it lasts exactly as long as the burning
            // just set; 10 seconds give 200 ticks.
            ctx.condition(target, ElementConditions.SCORCHED.get(), 1, seconds * 20);
            ctx.level().sendParticles(ParticleTypes.FLAME, target.getX(), target.getY(0.5), target.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            BlockPos front = targets.front(pos);
            // Kindle lights only a single struck block, never an area, and only into an editable
            // air space in front of it; any other case reports no change.
            if (targets.area() || !ctx.mayEdit(front) || !ctx.level().getBlockState(front).isAir()) return false;
            // The game picks the fire state for that spot, and it is placed only if it can survive
            // there.
            BlockState fire = BaseFireBlock.getState(ctx.level(), front);
            if (!fire.canSurvive(ctx.level(), front)) return false;
            ctx.level().setBlock(front, fire, Block.UPDATE_ALL);
            return true;
        }
        // One block per cast, matching the single fire that onBlock can place.
        @Override public int blockBudget(Spell.Step step, double power) { return 1; }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Kindle is priced as heat drawn from the place, the same as warm, and its quote also
            // names Scorched as what it leaves.
            return heat(place, power).leaves(Say.condition(ElementConditions.SCORCHED));
        }
        @Override public String amount(double power, double duration) {
            // Shows the burn seconds from the same formula as onEntity, before rounding.
            return CommonGlyphs.whole(BURN_SECONDS * duration * Math.max(1, power));
        }
        @Override public boolean harmful() { return true; }
    }).school(School.FIRE).tier(Tier.I).cost(4).color(0xFFFF7A2E).cancels(id("freeze")).build());

    /** Freeze: chills what it strikes, freezes the already chilled, and turns water to ice. */
    public static final DeferredHolder<Glyph, Glyph> FREEZE = GLYPHS.register("freeze", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            int ticks = CommonGlyphs.ticks(step);
            // The self-cast check comes first and returns before any chill, so a caster can put
            // out their own burning without being chilled or frozen.
            if (target == ctx.caster()) {
                // Cast on oneself it only cools: the heat of a fire is drawn off.
                target.clearFire();
                Conditions.end(target, ElementConditions.SCORCHED.getId(), EndReason.CURED);
                return;
            }
            // Chill escalates: a target without Chilled gets Chilled, and a target already Chilled
            // gets Frozen instead, so freezing takes two casts.
            boolean chilled = ElementConditions.has(target, ElementConditions.CHILLED);
            ctx.condition(target, (chilled ? ElementConditions.FROZEN : ElementConditions.CHILLED).get(), 1, ticks);
            target.clearFire();
            ctx.level().sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY(0.5), target.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // The struck block is tried before the one above it, and the first change ends the
            // call, so each call alters at most one block.
            for (BlockPos p : new BlockPos[] {pos, pos.above()}) {
                BlockState s = ctx.level().getBlockState(p);
                // Only a water source freezes, and flowing water is left alone. At each position
                // water is checked before fire.
                if (ctx.mayEdit(p) && s.is(Blocks.WATER) && s.getFluidState().isSource()) {
                    ctx.level().setBlock(p, Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    return true;
                }
                if (ctx.mayEdit(p) && s.is(Blocks.FIRE)) {
                    ctx.level().removeBlock(p, false);
                    return true;
                }
            }
            return false;
        }
        // Up to eight blocks per point of power, with power floored at 1: power 1.6 gives
        // round(12.8) = 13.
        @Override public int blockBudget(Spell.Step step, double power) { return (int) Math.round(8 * Math.max(1, power)); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // A heat pump from the body down to the freeze, rejecting into the place's air.
            double heat = TuftStandard.bodyHeatJ(BODY_KG, KELVIN_PER_POWER * Math.max(1, power));
            // The warm side of the pump is the place's temperature, clamped to at least one degree
            // above FREEZE_C, so air at -20 °C is taken as -9 °C.
            double work = TuftStandard.tuft(TuftStandard.coolJ(heat, Math.max(place.temperatureC(), FREEZE_C + 1), FREEZE_C));
            // The quote is per target, and its message carries the place temperature rounded to a
            // whole degree.
            Quote q = Quote.perTarget(work, Say.work("freeze", Math.round(place.temperatureC())));
            return q.leaves(Say.condition(ElementConditions.CHILLED), Say.condition(ElementConditions.FROZEN));
        }
        // Depends only on duration: duration 2 shows 8 whatever the power.
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(4 * duration); }
        @Override public boolean harmful() { return true; }
    }).school(School.FIRE).tier(Tier.I).cost(5).arcana(2).color(0xFF8FD3FF).cancels(id("kindle"), id("warm")).build());

    /** Smelt: bakes the block it reaches as a furnace would (sand to glass, cobble to stone...). */
    public static final DeferredHolder<Glyph, Glyph> SMELT = GLYPHS.register("smelt", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // A block with no entry in SMELTS gives null and stops here, before the edit check or
            // any payment, so nothing is charged for it.
            Block into = SMELTS.get(ctx.level().getBlockState(pos).getBlock());
            if (into == null || !ctx.mayEdit(pos)) return false;
            // The fire ledger is charged Place.FURNACE_C / 200 per block before the block changes.
            // If that fails, the figure is reported and this block is left as it was.
            if (!ctx.ledger().pay(School.FIRE, Place.FURNACE_C / 200.0)) {
                Say.stop(ctx, "smelt", Say.n(Place.FURNACE_C / 200.0));
                return false;
            }
            ctx.level().setBlock(pos, into.defaultBlockState(), Block.UPDATE_ALL);
            ctx.level().sendParticles(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 4, 0.2, 0.1, 0.2, 0.0);
            return true;
        }
        // Four blocks per point of power, with power floored at 1: power 2 allows 8 blocks.
        @Override public int blockBudget(Spell.Step step, double power) { return (int) Math.round(4 * Math.max(1, power)); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Quoted with the same per-target figure that onBlock charges, so the quote and the
            // payment agree.
            return Quote.perTarget(Place.FURNACE_C / 200.0, Say.work("smelt", Math.round(Place.FURNACE_C)))
                    .leaves(Say.leaves("smelted"));
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(4 * Math.max(1, power)); }
    }).school(School.FIRE).tier(Tier.II).cost(6).arcana(4).color(0xFFFFB347).build());

    /** Warm: ends chill and frost, puts out nothing, and thaws ice and snow. */
    public static final DeferredHolder<Glyph, Glyph> WARM = GLYPHS.register("warm", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Frozen and Chilled are both ended as cured, and the game's own freezing ticks are
            // reset to zero; burning is left alone.
            Conditions.end(target, ElementConditions.FROZEN.getId(), EndReason.CURED);
            Conditions.end(target, ElementConditions.CHILLED.getId(), EndReason.CURED);
            target.setTicksFrozen(0);
            ctx.level().sendParticles(ParticleTypes.SMALL_FLAME, target.getX(), target.getY(0.5), target.getZ(), 6, 0.3, 0.4, 0.3, 0.01);
        }
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // As with freeze, the struck block is tried before the one above it, and only the
            // first thawable, editable block changes.
            for (BlockPos p : new BlockPos[] {pos, pos.above()}) {
                Block into = THAWS.get(ctx.level().getBlockState(p).getBlock());
                if (into != null && ctx.mayEdit(p)) {
                    ctx.level().setBlock(p, into.defaultBlockState(), Block.UPDATE_ALL);
                    return true;
                }
            }
            return false;
        }
        @Override public int blockBudget(Spell.Step step, double power) { return (int) Math.round(8 * Math.max(1, power)); }
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return heat(place, power);
        }
        @Override public String amount(double power, double duration) { return CommonGlyphs.whole(KELVIN_PER_POWER * Math.max(1, power)); }
    }).school(School.FIRE).tier(Tier.I).cost(3).color(0xFFFFC48A).cancels(id("freeze")).build());

    /**
     * Must be given the mod event bus during startup; until then the holders above cannot resolve.
     */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /**
     * Heat drawn from the place into a body: free beside a heat source hotter than the body,
     * otherwise pumped up from the air at a price that grows as the air cools.
     */
    static Quote heat(Place place, double power) {
        double heat = TuftStandard.bodyHeatJ(BODY_KG, KELVIN_PER_POWER * Math.max(1, power));
        // Heat is free only when the place has a heat source and that source is hotter than
        // TuftStandard.BODY_C. A source at body heat or cooler falls through to the pump.
        if (place.hasHeat() && place.heatC() > TuftStandard.BODY_C) return Quote.free(Say.work("heat_near", Math.round(place.heatC())));
        // Otherwise the pump runs from the place's air temperature up to body temperature, for the
        // heat needed to warm a BODY_KG body by 10 K per point of power.
        double work = TuftStandard.tuft(TuftStandard.warmJ(heat, TuftStandard.BODY_C, place.temperatureC()));
        return Quote.work(work, Say.work("heat_pump", Math.round(place.temperatureC())));
    }

    /**
     * Builds names in the registry's namespace for the cancels lists, which may name glyphs
     * registered later in this class.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private FireGlyphs() {}
}
