/*
 * Builds the common school's glyphs and holds them in one deferred register: four forms (SELF,
 * TOUCH, BOLT, BURST), four effects (HARM, HEAL, LIGHT, SHIELD) and three augments (AMPLIFY,
 * EXTEND, WIDEN). Each form's find turns a cast context into Targets. Each effect acts on the
 * entities and blocks in those Targets. Augments only carry AugmentBehaviour factors. The holders
 * resolve only after register(modBus) has attached GLYPHS to the mod bus and the glyph registry
 * itself exists.
 */
package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.Aim;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.CastVisuals;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The common glyphs: the shared forms, effects and augments of the school
 * {@link School#COMMON}.
 */
public final class CommonGlyphs {

    /**
     * Every holder below registers on this register under the mod's namespace; none of their
     * suppliers run until register(modBus) is called.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** TOUCH's reach. */
    public static final double TOUCH_RANGE = 5.0;
    /** BOLT's reach. */
    public static final double BOLT_RANGE = 32.0;
    /** BURST's radius at reach zero. */
    public static final int BURST_RADIUS = 3;

    // ---------------------------------------------------------------- forms

    public static final DeferredHolder<Glyph, Glyph> SELF = GLYPHS.register("self", () ->
            Glyph.form(new Self()).cost(2).color(0xFFF4C96B).build());
    /**
     * TOUCH and BOLT share the Ray form and differ only in range and beam flag, so TOUCH stops at
     * 5 blocks and draws nothing.
     */
    public static final DeferredHolder<Glyph, Glyph> TOUCH = GLYPHS.register("touch", () ->
            Glyph.form(new Ray(TOUCH_RANGE, false)).cost(3).color(0xFF9FC0DE).build());
    public static final DeferredHolder<Glyph, Glyph> BOLT = GLYPHS.register("bolt", () ->
            Glyph.form(new Ray(BOLT_RANGE, true)).cost(5).color(0xFF63E6E2).build());
    /**
     * BURST is the only form here with an arcana price; the others keep the builder's default of
     * 0.
     */
    public static final DeferredHolder<Glyph, Glyph> BURST = GLYPHS.register("burst", () ->
            Glyph.form(new Burst()).cost(8).arcana(3).color(0xFFFF8B3D).build());

    // --------------------------------------------------------------- effects

    /** Magic damage, 4 per point of power. */
    public static final DeferredHolder<Glyph, Glyph> HARM = GLYPHS.register("harm", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Damage is 4 per point of power, so power 1.5 after AMPLIFY deals 6, narrowed
                    // to float for the call.
                    target.hurtServer(ctx.level(), ctx.magicDamage(), (float) (4 * power));
                }

                @Override
                public String amount(double power, double duration) {
                    // Uses the same formula as onEntity so the shown number matches the damage:
                    // power 1.5 shows "6".
                    return whole(4 * power);
                }

                @Override
                public boolean harmful() {
                    // HARM is the only glyph here that reports itself harmful; HEAL and the rest
                    // keep the default false.
                    return true;
                }
            }).cost(6).color(0xFFEC3A52).build());

    public static final DeferredHolder<Glyph, Glyph> HEAL = GLYPHS.register("heal", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Heals 4 per point of power, mirroring HARM, and does not override harmful.
                    target.heal((float) (4 * power));
                }

                @Override
                public String amount(double power, double duration) {
                    return whole(4 * power);
                }
            }).cost(6).color(0xFFEC6FA0).build());

    /**
     * LIGHT: a glow on living things, a light block (level 14) in front of a struck
     * block. Area forms place no light.
     */
    public static final DeferredHolder<Glyph, Glyph> LIGHT = GLYPHS.register("light", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // The glow lasts twice the step's ticks and ignores power: duration 1 gives 80
                    // ticks, so 160; EXTEND's duration 2 gives 320.
                    ctx.effect(target, new MobEffectInstance(MobEffects.GLOWING, ticks(step) * 2, 0));
                }

                @Override
                public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
                    // The light goes into targets.front(pos), not into the struck block itself.
                    BlockPos front = targets.front(pos);
                    // Area forms such as BURST set area true and are refused. A front cell that is
                    // not air is also refused, so light never replaces a block. Returning false
                    // reports that nothing was done.
                    if (targets.area() || !ctx.level().getBlockState(front).isAir()) return false;
                    // Flag 3 updates neighbours and sends the change to clients.
                    ctx.level().setBlock(front,
                            Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14), 3);
                    return true;
                }

                @Override
                public int blockBudget(Spell.Step step, double power) {
                    // A fixed budget of 64 whatever the step or power; effects that keep the
                    // default have 0.
                    return 64;
                }

                @Override
                public String amount(double power, double duration) {
                    // Shown as 4 per unit of duration, so EXTEND's duration 2 shows "8".
                    return whole(4 * duration);
                }
            }).cost(3).color(0xFFFFE9B8).build());

    /**
     * SHIELD: absorption, its amplifier capped at 4.
     */
    public static final DeferredHolder<Glyph, Glyph> SHIELD = GLYPHS.register("shield", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Lasts 200 ticks per unit of duration rather than ticks(step). The amplifier
                    // is power capped at 4 and truncated by the int cast: power 1.5 gives 1, and 7
                    // gives 4.
                    ctx.effect(target, new MobEffectInstance(MobEffects.ABSORPTION,
                            (int) Math.round(200 * step.duration()), (int) Math.min(4, power)));
                }

                @Override
                public String amount(double power, double duration) {
                    // Shows 4 health per absorption level, matching the capped amplifier plus one:
                    // power 1.5 gives floor(2.5) = 2, so "8"; power 7 gives 5, so "20".
                    return whole(4 * Math.floor(Math.min(4, power) + 1));
                }
            }).cost(8).arcana(5).color(0xFFF4C96B).build());

    // --------------------------------------------------------------- augments

    public static final DeferredHolder<Glyph, Glyph> AMPLIFY = GLYPHS.register("amplify", () ->
            Glyph.augment(AugmentBehaviour.effect(1.5, 1.0, 1.5))
                    .color(0xFFFFD34D).build());
    /**
     * EXTEND doubles duration, leaves power alone, raises the cost factor by 1.4 and needs 2
     * arcana. AMPLIFY above sets no cost, so its cost is 0.
     */
    public static final DeferredHolder<Glyph, Glyph> EXTEND = GLYPHS.register("extend", () ->
            Glyph.augment(AugmentBehaviour.effect(1.0, 2.0, 1.4))
                    .arcana(2).color(0xFF63E6E2).build());

    /** WIDEN: adds 2 to a form's reach. */
    public static final DeferredHolder<Glyph, Glyph> WIDEN = GLYPHS.register("widen", () ->
            Glyph.augment(AugmentBehaviour.form(2))
                    .cost(3).arcana(4).color(0xFFFF8B3D).build());

    public static void register(IEventBus modBus) {
        // Must be called with the mod bus, or none of the holders above resolve.
        GLYPHS.register(modBus);
    }

    /** A step's duration in ticks: 80 ticks per unit of duration. */
    public static int ticks(Spell.Step step) {
        // Rounded to the nearest tick: duration 1.5 gives 120, and 0.01 gives 0.8, which rounds to
        // 1.
        return (int) Math.round(80 * step.duration());
    }

    /** Formats a number with no decimals. */
    public static String whole(double v) {
        // Locale.ROOT keeps the output free of the system locale's digit style. %.0f rounds half
        // up, so 4.5 becomes "5".
        return String.format(java.util.Locale.ROOT, "%.0f", v);
    }

    /**
     * SELF: targets the caster and the block beneath them.
     */
    private record Self() implements FormBehaviour {
        @Override
        public Targets find(CastContext ctx) {
            var caster = ctx.caster();
            // The caster is always the only entity, without the Aim check the other forms apply.
            // The one block is the one under their feet, the face is UP, the point is the caster's
            // position and the form is not an area.
            return new Targets(java.util.List.of(caster),
                    java.util.List.of(caster.blockPosition().below()),
                    Direction.UP, caster.position(), false);
        }
    }

    /**
     * TOUCH ({@code beam=false}) and BOLT ({@code beam=true}): one ray trace with two
     * ranges. BOLT also draws a beam when not cast at a forced target.
     */
    private record Ray(double range, boolean beam) implements FormBehaviour {

        @Override
        public Targets find(CastContext ctx) {
            LivingEntity forced = ctx.forced();
            LivingEntity caster = ctx.caster();
            // A forced target is taken as is, if the spell may aim at it.
            if (forced != null) {
                // A forced target that Aim refuses gives an empty entity list, but its block
                // position is still returned, so block effects still run there.
                var got = Aim.aims(caster, ctx.spell(), forced) ? java.util.List.of(forced) : java.util.List.<LivingEntity>of();
                return new Targets(got, java.util.List.of(forced.blockPosition()),
                        Direction.UP, forced.position(), false);
            }

            Vec3 eye = ctx.eye();
            Vec3 look = ctx.look();
            // The far end of the ray, range times the look vector away from the eye.
            Vec3 end = eye.add(look.scale(range));
            // Blocks first: the ray ends at the first block it meets.
            var block = ctx.level().clip(new ClipContext(eye, end,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
            // On a miss the ray runs its full length; otherwise it stops at the block hit.
            Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

            // Then the nearest living entity, other than the caster, before that point.
            var entity = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                    ctx.level(), caster, eye, blockEnd,
                    caster.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                    e -> e instanceof LivingEntity && e.isAlive() && e != caster && Aim.aims(caster, ctx.spell(), e),
                    0.3f);
            // The reported point is the entity hit if there is one, else where the block trace
            // ended.
            Vec3 at = entity != null ? entity.getLocation() : blockEnd;

            // An entity hit returns only that entity. Its block list is the entity's own position,
            // not the block behind it.
            if (entity != null && entity.getEntity() instanceof LivingEntity living)
                return new Targets(java.util.List.of(living),
                        java.util.List.of(living.blockPosition()), Direction.UP, at, false);
            // Only a real block hit adds a cell, so a ray that hits nothing returns no entities
            // and no blocks but still has an end point.
            java.util.List<BlockPos> cells = block.getType() == HitResult.Type.BLOCK
                    ? java.util.List.of(block.getBlockPos()) : java.util.List.of();
            // The face comes from the block trace and is what LIGHT's front(pos) uses.
            return new Targets(java.util.List.<LivingEntity>of(), cells, block.getDirection(), at, false);
        }

        @Override
        public void show(CastContext ctx, Targets targets, int rgb) {
            // TOUCH and forced casts draw nothing. The beam starts 0.6 along the look from the eye
            // and ends at the found point.
            if (beam && ctx.forced() == null)
                CastVisuals.beam(ctx.level(), ctx.eye().add(ctx.look().scale(0.6)), targets.point(), rgb);
        }
    }

    /**
     * BURST: an area of radius {@code 3 + reach} around the caster, or around a forced
     * target. Entities count by their distance to the centre; blocks are those within
     * the radius of the block below the centre, from one below it to two above it.
     */
    private record Burst() implements FormBehaviour {

        static int radius(Spell spell) {
            // WIDEN's reach of 2 turns the base radius of 3 into 5.
            return BURST_RADIUS + spell.reach();
        }

        @Override
        public Targets find(CastContext ctx) {
            LivingEntity forced = ctx.forced();
            LivingEntity caster = ctx.caster();
            // With a forced target the area centres on it, but the caster stays excluded either
            // way.
            Vec3 centre = forced != null ? forced.position() : caster.position();
            int r = radius(ctx.spell());
            // The inflated box is a cube prefilter; the predicate then keeps only entities within
            // distance r of the centre.
            var hit = ctx.level().getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(centre, centre).inflate(r),
                    e -> e != caster && e.isAlive() && e.position().distanceTo(centre) <= r && Aim.aims(caster, ctx.spell(), e));

            // Block distances are measured from the block containing the centre, one below it.
            BlockPos floor = BlockPos.containing(centre).below();
            java.util.List<BlockPos> blocks = new java.util.ArrayList<>();
            // The box spans one layer below the floor to two above and r sideways. A cell is kept
            // if its squared distance to the floor cell is at most r*r: with r = 3, 3 east at
            // floor level (9) stays, while 3 east and 2 up (13) is dropped. immutable() is needed
            // because betweenClosed reuses one mutable position.
            for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-r, -1, -r), floor.offset(r, 2, r)))
                if (pos.distSqr(floor) <= r * r) blocks.add(pos.immutable());
            // area = true is what makes LIGHT refuse every block of a burst.
            return new Targets(hit, blocks, Direction.UP, centre, true);
        }

        @Override
        public void show(CastContext ctx, Targets targets, int rgb) {
            // The ring uses the same radius(spell) as find, so the drawn ring matches the hit
            // area.
            CastVisuals.ring(ctx.level(), targets.point(), radius(ctx.spell()), rgb);
        }

        @Override
        public Object[] words(Spell spell) {
            // Exposes the effective radius, for example 5 with one WIDEN.
            return new Object[]{radius(spell)};
        }
    }

    private CommonGlyphs() {
    }
}
