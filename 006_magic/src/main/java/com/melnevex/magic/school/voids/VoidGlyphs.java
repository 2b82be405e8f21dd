package com.melnevex.magic.school.voids;

import com.melnevex.magic.bend.BendData;
import com.melnevex.magic.bend.Bends;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Void school's glyphs.
 *
 * <ul>
 *   <li>{@link #HOLD} opens The Hold for a caster targeting themselves.
 *   <li>{@link #VEIL} hides its target and makes nearby mobs lose track of
 *       it.
 *   <li>{@link #SUPPRESS} stops a target from casting and teleporting;
 *       bosses and the caster are spared.
 *   <li>{@link #HOLLOW} temporarily empties blocks, either the targeted
 *       block or a doorway-shaped tunnel through it.
 * </ul>
 */
public final class VoidGlyphs {

    /**
     * The glyphs register under the same namespace as the conditions in VoidContent.
     */
    public static final DeferredRegister<Glyph> GLYPHS =
            Glyphs.create("melnevex_magic");

    /** Seconds a veil lasts, before duration scaling. */
    public static final double VEIL_SECONDS = 6.0;

    /** Seconds a suppression lasts, before duration scaling. */
    public static final double SUPPRESS_SECONDS = 3.0;

    /** Seconds a hollowed block stays empty, before duration scaling. */
    public static final double HOLLOW_SECONDS = 4.0;

    /** Most blocks one hollow empties. */
    public static final int HOLLOW_MOST = 8;

    /** Depth of a sideways doorway tunnel, two blocks tall per step. */
    public static final int HOLLOW_DEEP = 4;

    /** Hardness limit passed to {@link Bends#movable}. */
    public static final double HOLLOW_HARDNESS = 5.0;

    /** Void paid per hollowed block. */
    public static final double HOLLOW_PER_BLOCK = 1.0;

    /** Open The Hold when the caster targets themselves. */
    public static final DeferredHolder<Glyph, Glyph> HOLD =
            GLYPHS.register("hold", () -> Glyph
                    .effect(new EffectBehaviour() {
                        @Override
                        public void onEntity(CastContext ctx, Spell.Step step,
                                             double power, LivingEntity target) {
                            // The glyph only works when the caster is a server player targeting
                            // themselves. Any other entity hit by the spell is ignored.
                            if (target != ctx.caster()
                                    || !(target instanceof ServerPlayer sp)) {
                                return;
                            }
                            TheHold.open(sp);
                        }

                        @Override
                        public String amount(double power, double duration) {
                            // The figure shown is a fixed 9, whatever the power or duration.
                            return Integer.toString(9);
                        }

                        @Override
                        public Quote quote(Place place, Spell spell,
                                           Spell.Step step, double power) {
                            return Quote.none().leaves(
                                    Say.leaves("hold",
                                            CommonGlyphs.whole(3.0)));
                        }
                    }).school(School.VOID).tier(Tier.I)
                    .cost(4).color(0xFF8C82A8).build());

    /** Hide the target and make nearby mobs lose track of it. */
    public static final DeferredHolder<Glyph, Glyph> VEIL =
            GLYPHS.register("veil", () -> Glyph
                    .effect(new EffectBehaviour() {
                        // The invisibility and loss of track apply only once the condition takes.
                        // A refused or resisted veil produces neither effect nor particles.
                        @Override
                        public void onEntity(CastContext ctx, Spell.Step step,
                                             double power, LivingEntity target) {
                            // Nothing else happens if the condition did not take.
                            if (ctx.condition(target, VoidContent.VEILED.get(),
                                    1, ticks(VEIL_SECONDS, step)).isEmpty()) {
                                return;
                            }
                            // Invisibility is set at once, not left for the 10-tick ticker, so
                            // there is no gap of up to half a second.
                            target.setInvisible(true);
                            VoidContent.loseTrack(target);

                            ServerLevel level = ctx.level();
                            level.sendParticles(ParticleTypes.SMOKE,
                                    target.getX(), target.getY(0.5), target.getZ(),
                                    16, 0.3, 0.6, 0.3, 0.01);
                        }

                        @Override
                        public String amount(double power, double duration) {
                            return CommonGlyphs.whole(
                                    VoidGlyphs.VEIL_SECONDS * duration);
                        }

                        @Override
                        public Quote quote(Place place, Spell spell,
                                           Spell.Step step, double power) {
                            return Quote.none().leaves(
                                    Say.condition(VoidContent.VEILED));
                        }
                    }).school(School.VOID).tier(Tier.I)
                    .cost(8).arcana(3).color(0xFF6E6680)
                    // Concealment and light cancel each other.
                    .cancels(common("light"))
                    .build());

    /** Suppress a target other than the caster; bosses are immune. */
    public static final DeferredHolder<Glyph, Glyph> SUPPRESS =
            GLYPHS.register("suppress", () -> Glyph
                    .effect(new EffectBehaviour() {
                        @Override
                        public void onEntity(CastContext ctx, Spell.Step step,
                                             double power, LivingEntity target) {
                            // A caster cannot suppress themselves, even through an area spell that
                            // includes them.
                            if (target == ctx.caster()) return;
                            // Entities tagged as bosses are skipped entirely, including the
                            // particles.
                            if (target.typeHolder()
                                    .is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)) {
                                return;
                            }
                            // The result is ignored, so the ink particles show even when the
                            // target resists the suppression.
                            ctx.condition(target, VoidContent.SUPPRESSED.get(),
                                    1, ticks(SUPPRESS_SECONDS, step));
                            ctx.level().sendParticles(ParticleTypes.SQUID_INK,
                                    target.getX(), target.getY(0.7), target.getZ(),
                                    10, 0.3, 0.4, 0.3, 0.01);
                        }

                        @Override
                        public String amount(double power, double duration) {
                            return CommonGlyphs.whole(
                                    VoidGlyphs.SUPPRESS_SECONDS * duration);
                        }

                        @Override
                        public Quote quote(Place place, Spell spell,
                                           Spell.Step step, double power) {
                            return Quote.none().leaves(
                                    Say.condition(VoidContent.SUPPRESSED));
                        }

                        @Override
                        public boolean harmful() {
                            return true;
                        }
                    }).school(School.VOID).tier(Tier.II)
                    .cost(10).arcana(6).color(0xFF4A4458).build());

    /** Temporarily empty the targeted block, or a doorway through it. */
    public static final DeferredHolder<Glyph, Glyph> HOLLOW =
            GLYPHS.register("hollow", () -> Glyph
                    .effect(new EffectBehaviour() {
                        @Override
                        public boolean onBlock(CastContext ctx, Spell.Step step,
                                               double power, Targets targets,
                                               BlockPos block) {
                            // A single-target strike that also hit entities
                            // is declined whole.
                            if (!targets.entities().isEmpty()
                                    && !targets.area()) {
                                return false;
                            }
                            // An area cast hollows only the block it was given, one block per
                            // call. A single-target cast carves a whole doorway from the hit
                            // block.
                            List<BlockPos> plan = targets.area()
                                    ? List.of(block)
                                    : doorway(ctx.caster(), block, targets.face());
                            return hollow(ctx, plan,
                                    ticks(HOLLOW_SECONDS, step)) > 0;
                        }

                        // This caps the blocks an area cast may touch at HOLLOW_MOST, the same
                        // limit hollow() applies to a single doorway.
                        @Override
                        public int blockBudget(Spell.Step step, double power) {
                            return HOLLOW_MOST;
                        }

                        @Override
                        public String amount(double power, double duration) {
                            return CommonGlyphs.whole(
                                    VoidGlyphs.HOLLOW_SECONDS * duration);
                        }

                        @Override
                        public Quote quote(Place place, Spell spell,
                                           Spell.Step step, double power) {
                            return Quote.perTarget(HOLLOW_MOST, Say.work("hollow",
                                            CommonGlyphs.whole(HOLLOW_PER_BLOCK), HOLLOW_MOST))
                                    .leaves(Say.leaves("hollowed",
                                            CommonGlyphs.whole(
                                                    VoidGlyphs.HOLLOW_SECONDS * step.duration())));
                        }
                    }).school(School.VOID).tier(Tier.III)
                    .cost(6).arcana(10).color(0xFF9A8FAE).build());

    // region Hollowing.

    /** Ticks for a duration in seconds, scaled by the step's duration. */
    static int ticks(double seconds, Spell.Step step) {
        // This converts seconds to ticks at 20 a second. For example, 4 s at duration 1.5 becomes
        // round(120) = 120 ticks. Rounding can make very short results 0.
        return (int) Math.round(seconds * 20.0 * step.duration());
    }

    /**
     * The blocks a doorway-shaped hollow opens, in the order they should go.
     *
     * <p>The tunnel runs into the hit face. Through a floor or ceiling it is
     * a single column of {@link #HOLLOW_MOST} blocks; through a wall it is
     * {@link #HOLLOW_DEEP} steps deep and two blocks tall.
     */
    public static List<BlockPos> doorway(LivingEntity caster, BlockPos hit,
                                         Direction face) {
        // The tunnel runs away from the face that was struck, deeper into the blocks.
        Direction into = face.getOpposite();
        List<BlockPos> out = new ArrayList<>();

        if (into.getAxis() == Direction.Axis.Y) {
            for (int d = 0; d < HOLLOW_MOST; d++) {
                // A vertical column reaches HOLLOW_MOST deep; with d = 0 it includes the hit
                // block.
                out.add(hit.relative(into, d));
            }
            return out;
        }

        // A hit at head height starts the doorway one block lower, at the
        // caster's feet.
        int feet = caster.blockPosition().getY();
        // A hit exactly one block above the caster's feet is lowered by one. A hit at any other
        // height starts the doorway at the hit itself.
        BlockPos base = hit.getY() == feet + 1 ? hit.below() : hit;
        // The list alternates lower and upper blocks step by step, so if the ledger runs dry the
        // tunnel is cut short evenly, front first. HOLLOW_DEEP of 4 gives 8 blocks, matching
        // HOLLOW_MOST.
        for (int d = 0; d < HOLLOW_DEEP; d++) {
            BlockPos p = base.relative(into, d);
            out.add(p);
            out.add(p.above());
        }
        return out;
    }

    /**
     * Whether a hollow may carry this block: not tagged as unsupported for
     * relocation, and movable by {@link Bends} within
     * {@link #HOLLOW_HARDNESS}.
     */
    public static boolean hollowable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.is(Tags.Blocks.RELOCATION_NOT_SUPPORTED)
                && Bends.movable(level, pos, state, HOLLOW_HARDNESS);
    }

    /**
     * Empty the plan, paying for each block.
     *
     * @return how many blocks the hollow carries
     */
    static int hollow(CastContext ctx, List<BlockPos> plan, int ticks) {
        ServerLevel level = ctx.level();

        List<BendData.Piece> pieces = new ArrayList<>();
        for (BlockPos p : plan) {
            // This stops at HOLLOW_MOST whatever the plan's length.
            if (pieces.size() >= HOLLOW_MOST) break;

            BlockState state = level.getBlockState(p);
            // Blocks that cannot be edited or moved are skipped without cost. They do not count
            // toward the limit either.
            if (!ctx.mayEdit(p) || !hollowable(level, p, state)) continue;

            // Paid per block; when the ledger runs dry the hollow stops and
            // says how far it got.
            if (!ctx.ledger().pay(School.VOID, 1.0)) {
                Say.stop(ctx, "hollow", pieces.size(), plan.size(),
                        CommonGlyphs.whole(1.0));
                break;
            }
            // Each piece is stored as its current state becoming air, and the position is made
            // immutable before it is stored.
            pieces.add(new BendData.Piece(p.immutable(), Optional.empty(),
                    state, Blocks.AIR.defaultBlockState()));
        }
        // If nothing was collected, nothing is opened, no sound plays, and onBlock reports false.
        if (pieces.isEmpty()) return 0;

        // All pieces open as one bend with a single duration, so they reappear together.
        Bends.open(level, pieces, ticks);

        for (BendData.Piece p : pieces) {
            BlockPos at = p.from();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                    4, 0.3, 0.3, 0.3, 0.02);
        }
        // The sound plays once, at the first planned position, even if that block itself was
        // skipped.
        level.playSound(null, plan.getFirst(),
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.BLOCKS, 0.6F, 1.6F);
        return pieces.size();
    }

    // endregion

    private static Identifier common(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private VoidGlyphs() {
    }
}
