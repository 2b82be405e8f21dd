package com.melnevex.magic.school.earth;

import com.melnevex.core.environment.Environment;
import com.melnevex.magic.bend.BendData;
import com.melnevex.magic.bend.Bends;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.cast.TuftStandard;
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Earth glyphs. Each one works through {@link Bends} or the world directly,
 * gated by the caller's {@code mayEdit} where it bends, and the ledger pays
 * tuft for the work done; a cast the ledger can't pay is stopped and said so.
 *
 * <ul>
 *   <li>{@code pry} — break the struck block, cost its hardness.</li>
 *   <li>{@code settle} — a pit under the struck floor, one to three blocks
 *       deep.</li>
 *   <li>{@code sense} — read the column beneath the struck spot: ores, water,
 *       lava, a void, and the rock's temperature where the reading stops.</li>
 *   <li>{@code heave} — lift the struck surface, three columns wide, by a
 *       height that grows with power. The work is the grip while it stands
 *       plus the lift of every piece (m·g·Δh in tuft, lighter in water).</li>
 * </ul>
 *
 * <p>Settle and heave cancel each other.
 */
public final class EarthGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Hardest block a bend will move. */
    public static final double MAX_HARDNESS = 25;
    /** Tuft a second for every block a bend holds open. */
    public static final double GRIP_PER_BLOCK_SECOND = 0.05;
    /** Blocks read at power 1. */
    public static final int SENSE_DEPTH = 24;

    /** Break the struck block; the work is the resistance, not a quota. */
    public static final DeferredHolder<Glyph, Glyph> PRY = GLYPHS.register("pry", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            BlockState state = ctx.level().getBlockState(pos);
            float hardness = state.getDestroySpeed(ctx.level(), pos);
            // Negative hardness marks unbreakable blocks; blocks with a block entity are left
            // alone, and nothing is paid for a refused block.
            if (state.isAir()
                    || state.getBlock() instanceof LiquidBlock
                    || hardness < 0 || hardness > maxHardness(power)
                    || ctx.level().getBlockEntity(pos) != null) {
                return false;
            }
            // Payment comes before the break, so an unpaid cast leaves the block whole.
            if (!ctx.ledger().pay(School.EARTH, pryWork(hardness))) {
                Say.stop(ctx, "pry", Say.n(pryWork(hardness)));
                return false;
            }
            ctx.level().destroyBlock(pos, true, ctx.caster());
            return true;
        }
        // Power 1 breaks two blocks, power 2 breaks three; Math.round rounds half up.
        @Override public int blockBudget(Spell.Step step, double power) { return (int) Math.round(1 + power); }
        @Override public String amount(double power, double duration) { return Say.n(maxHardness(power)); }
        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.perTarget(pryWork(1.5), Say.work("pry")).leaves(Say.leaves("freed"));
        }
    }).school(School.EARTH).tier(Tier.I).cost(2).arcana(4).color(0xFFB3874A)
            .build());

    /** Power becomes depth, one to three blocks. */
    public static final DeferredHolder<Glyph, Glyph> SETTLE = GLYPHS.register("settle", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            pit(ctx, target.blockPosition().below(), pitDepth(power), step);
        }

        @Override
        public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // Only a single struck block with no entity targets opens a pit; otherwise the entity
            // path handles it.
            return !targets.area() && targets.entities().isEmpty() && pit(ctx, pos, pitDepth(power), step);
        }

        @Override public int blockBudget(Spell.Step step, double power) { return 1; }

        @Override public String amount(double power, double duration) { return Integer.toString(pitDepth(power)); }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.free(Say.work("settle")).leaves(Say.leaves("pit", Say.n(settleSeconds(step))));
        }

        @Override
        public boolean harmful() {
            return true;
        }
    }).school(School.EARTH).tier(Tier.I).cost(4).arcana(2).color(0xFF9C7A52)
            .cancels(id("heave")).build());

    /** The rock becomes legible: up to three ores below the struck spot with
     *  their depth, water, lava, a void, and the rock's temperature. */
    public static final DeferredHolder<Glyph, Glyph> SENSE = GLYPHS.register("sense", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Only the caster's own footing is read; other targets are ignored.
            if (target == ctx.caster()) {
                sense(ctx, target.blockPosition().below(), senseDepth(power));
            }
        }

        @Override
        public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            // Area casts and casts that also hit entities read nothing here, so the reading is
            // given once.
            if (targets.area() || !targets.entities().isEmpty()) return false;
            sense(ctx, pos, senseDepth(power));
            return true;
        }

        @Override public int blockBudget(Spell.Step step, double power) { return 1; }

        @Override public String amount(double power, double duration) { return Integer.toString(senseDepth(power)); }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("reading"));
        }
    }).school(School.EARTH).tier(Tier.II).cost(4).arcana(5).color(0xFFD9A066)
            .build());

    /** The struck column plus the two beside it (lateral to the caster's
     *  facing) stand taller by the lift height. The work is the lift of every
     *  piece (m·g·Δh in tuft) plus the grip while it holds. */
    public static final DeferredHolder<Glyph, Glyph> HEAVE = GLYPHS.register("heave", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Aimed at a tenant: lift the ground they stand on
            raise(ctx, List.of(surface(ctx.level(), target.blockPosition().below())), liftHeight(power), step);
        }

        @Override
        public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
            if (targets.area() || !targets.entities().isEmpty()) return false;
            Direction side = ctx.caster().getDirection().getClockWise();
            List<BlockPos> tops = new ArrayList<>();
            // Three columns at offsets -1, 0 and 1 along the caster's clockwise side, each dropped
            // or raised to its own surface first.
            for (int k = -1; k <= 1; k++) tops.add(surface(ctx.level(), pos.relative(side, k)));
            return raise(ctx, tops, liftHeight(power), step) > 0;
        }

        @Override public int blockBudget(Spell.Step step, double power) { return 1; }

        @Override public String amount(double power, double duration) { return Integer.toString(liftHeight(power)); }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            int h = liftHeight(power);
            double perMetre = TuftStandard.tuftPerBlockMetre(2650, place.underwater());
            // A column of h blocks lifted by h is counted as 2·h·h block-metres at stone density,
            // with 2h blocks gripped; at h = 2 that is 8 block-metres and 4 gripped blocks.
            double column = 2 * h * h * perMetre + grip(2 * h, heaveSeconds(step));
            return Quote.perTarget(column, Say.work("heave", Say.n(perMetre)))
                    .leaves(Say.leaves("wall", Say.n(heaveSeconds(step))));
        }
    }).school(School.EARTH).tier(Tier.III).cost(5).arcana(10).color(0xFFC98B4E)
            .cancels(id("settle")).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    public static double maxHardness(double power) {
        return 3 * power;
    }

    /** Tuft for breaking one block: its hardness, never negative. */
    public static double pryWork(double hardness) {
        return Math.max(0, hardness);
    }

    public static int pitDepth(double power) {
        // Power 0 gives depth 1, power 1 gives 2, power 2 or more gives 3; negative power still
        // gives 1.
        return Math.clamp(1 + (int) Math.floor(power), 1, 3);
    }

    public static int liftHeight(double power) {
        // Power 0.75 gives floor(1.005) = 1, 1.5 gives 2 and 2.24 gives 3; any power below 0.75 is
        // still lifted by one.
        return Math.clamp((int) Math.floor(power * 1.34), 1, 3);
    }

    public static int senseDepth(double power) {
        return (int) Math.round(SENSE_DEPTH * power);
    }

    public static double settleSeconds(Spell.Step step) {
        return 6 * step.duration();
    }

    public static double heaveSeconds(Spell.Step step) {
        return 10 * step.duration();
    }

    /** Tuft for holding {@code blocks} open for {@code seconds}. */
    public static double grip(int blocks, double seconds) {
        return blocks * seconds * GRIP_PER_BLOCK_SECOND;
    }

    /** Kg/m³ of a block. Unmapped blocks answer 2000. */
    public static double density(BlockState s) {
        // Deepslate and deepslate-only ore hosts are tested before ores, so a block in both groups
        // takes the first matching density.
        if (s.is(Blocks.DEEPSLATE) || (s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES) && !s.is(BlockTags.STONE_ORE_REPLACEABLES)))
            return 2800;
        if (s.is(Tags.Blocks.ORES)) return 3200;
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Tags.Blocks.STONES) || s.is(Tags.Blocks.COBBLESTONES))
            return 2650;
        if (s.is(BlockTags.SAND)) return 1600;
        if (s.is(Blocks.GRAVEL)) return 1800;
        if (s.is(BlockTags.ICE)) return 917;
        if (s.is(BlockTags.SNOW)) return 300;
        if (s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS)) return 600;
        if (s.is(BlockTags.DIRT)) return 1600;
        return 2000;
    }

    /** The ground under a spot: falls up to three blocks through open space,
     *  then rises up to three while the block above is not open. */
    static BlockPos surface(ServerLevel level, BlockPos start) {
        BlockPos cur = start;
        // Each loop moves at most three blocks, so a start high in the air or deep underground
        // returns a spot that may not be the real surface.
        for (int fell = 0; fell < 3 && Bends.open(level.getBlockState(cur)); fell++) cur = cur.below();
        for (int rose = 0; rose < 3 && !Bends.open(level.getBlockState(cur.above())); rose++) cur = cur.above();
        return cur;
    }

    /** Lifts each listed column by {@code h}, paying the grip plus the lift of
     *  every piece, and stops at the first column the ledger can't pay.
     *  Returns the columns raised. */
    static int raise(CastContext ctx, List<BlockPos> tops, int h, Spell.Step step) {
        ServerLevel level = ctx.level();
        double seconds = heaveSeconds(step);
        int raised = 0;
        for (BlockPos top : tops) {
            // Columns the bend refuses (too hard, not editable, nothing to lift) are skipped at no
            // cost and do not stop the later ones.
            Optional<List<BendData.Piece>> plan = Bends.planLift(level, top, h, MAX_HARDNESS, ctx::mayEdit);
            if (plan.isEmpty()) continue;
            // The grip is paid for every planned piece for the whole hold, on top of each piece's
            // lift.
            double work = grip(plan.get().size(), seconds);
            for (BendData.Piece p : plan.get()) {
                // A piece moving into water is lifted at its buoyant mass.
                boolean wet = p.to().map(to -> level.getFluidState(to).is(FluidTags.WATER)).orElse(false);
                work += TuftStandard.tuft(TuftStandard.liftJ(
                        wet ? TuftStandard.buoyantKg(density(p.state()), 1, false) : density(p.state()), h));
            }
            // Each column is paid before it opens, so columns already raised stay raised and paid
            // when a later one fails.
            if (!ctx.ledger().pay(School.EARTH, work)) {
                Say.stop(ctx, "heave", raised, tops.size(), Say.n(work));
                break;
            }
            // Seconds are turned into ticks at twenty a second; 10 seconds gives 200.
            Bends.open(level, plan.get(), (int) Math.round(seconds * 20));
            raised++;
        }
        return raised;
    }

    /** Opens the deepest pit, up to {@code depth}, that the ground allows. */
    static boolean pit(CastContext ctx, BlockPos top, int depth, Spell.Step step) {
        ServerLevel level = ctx.level();
        // Tries the full depth first and then each shallower one, so the pit is the deepest the
        // plan allows; nothing is paid from the ledger here.
        for (int d = depth; d >= 1; d--) {
            Optional<List<BendData.Piece>> plan = Bends.planPit(level, top, d, MAX_HARDNESS, ctx::mayEdit);
            if (plan.isPresent()) {
                Bends.open(level, plan.get(), (int) Math.round(settleSeconds(step) * 20));
                return true;
            }
        }
        return false;
    }

    /** Read the column beneath the struck spot and tell the caster: up to
     *  three ores, water, lava, the first void, and the rock's temperature
     *  at the bottom. */
    static void sense(CastContext ctx, BlockPos from, int depth) {
        ServerLevel level = ctx.level();
        List<Component> found = new ArrayList<>();
        List<String> ores = new ArrayList<>();
        int avoidFrom = -1;
        int lastVoid = -1;
        boolean water = false;
        boolean lava = false;
        boolean voids = false;
        // The loop stops at the world's lowest row without reading it, and at the first unloaded
        // block, so the scan can end short of depth; the temperature line still names the full
        // depth.
        for (int d = 0; d < depth && from.getY() - d > level.getMinY(); d++) {
            BlockPos at = from.below(d);
            if (!level.isLoaded(at)) break;
            BlockState s = level.getBlockState(at);
            if (s.is(Tags.Blocks.ORES)) {
                String key = s.getBlock().getDescriptionId();
                // Ores are told apart by description id, so one ore type met at several depths is
                // listed once, at its shallowest.
                if (!ores.contains(key) && ores.size() < 3) {
                    ores.add(key);
                    found.add(Say.leaves("sense.ore", s.getBlock().getName(), d + 1));
                }
            }
            if (!water && s.getFluidState().is(FluidTags.WATER)) {
                water = true;
                found.add(Say.leaves("sense.water", d + 1));
            }
            if (!lava && s.getFluidState().is(FluidTags.LAVA)) {
                lava = true;
                found.add(Say.leaves("sense.lava", d + 1));
            }
            // An open run is reported as its first and last depth, counted from one; a run that
            // still stands open when the scan ends is never reported.
            if (s.isAir()) {
                // Only the first run of two or more air blocks is reported.
                if (avoidFrom < 0) avoidFrom = d + 1;
                lastVoid = d + 1;
            } else if (avoidFrom >= 0) {
                // A single air block gives lastVoid equal to avoidFrom and is skipped; two or more
                // in a row qualify.
                if (lastVoid - avoidFrom >= 1 && !voids) {
                    found.add(Say.leaves("sense.void", avoidFrom, lastVoid));
                    voids = true;
                }
                avoidFrom = -1;
            }
        }
        // The rock's temperature where the reading stops.
        BlockPos bottom = from.below(Math.max(0, depth - 1));
        double rockC = Environment.read(level, bottom).temperatureC();
        found.add(Say.leaves("sense.rock", Math.round(rockC), depth));
        MutableComponent line = Component.translatable("message.melnevex_magic.sense", depth);
        for (int i = 0; i < found.size(); i++) {
            line.append(i == 0 ? Component.literal(" ") : Component.literal(" · ")).append(found.get(i));
        }
        // The reading goes only to a player caster; others get nothing.
        if (ctx.player() != null) ctx.player().sendSystemMessage(line.withColor(School.EARTH.accent() & 0xFFFFFF));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private EarthGlyphs() {
    }
}
