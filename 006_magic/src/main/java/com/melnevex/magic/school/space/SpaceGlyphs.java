/*
 * Registers three space-school effect glyphs and prices their movement in Tuft. Blink plans a safe
 * landing during prepare and defers the charge and the jump to a callback, which falls back to a
 * shorter hop the caster can afford. Swap checks refusals, room and event listeners, charges, then
 * exchanges caster and target; weightless only applies a timed condition. Blink and swap both
 * price through foldWork, so changing TUFT_PER_KG_BLOCK changes both. A static map of each
 * caster's last swap tick limits swaps to one per tick.
 */
package com.melnevex.magic.school.space;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.Aim;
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

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Space glyphs: blink, weightless and swap.
 *
 * <p>Blink and swap share one work formula — {@link #foldWork}, Tuft per kilogram moved per block.
 */
public final class SpaceGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    private SpaceGlyphs() {}

    /**
     * Reference body mass; TUFT_PER_KG_BLOCK equals 0.5 / 71, so a 71 kg body pays exactly 0.5
     * Tuft per block.
     */
    public static final double BODY_KG = 71.0;

    /** Tuft per block for a body of {@link #BODY_KG}. */
    public static final double BLINK_PER_BLOCK = 0.5;

    /** Tuft per kilogram-block — {@link #BLINK_PER_BLOCK} spread over {@link #BODY_KG}. */
    public static final double TUFT_PER_KG_BLOCK = 0.007042253521126761;

    /** Hang-time for weightlessness, in seconds (× cast duration). */
    public static final double FLOAT_SECONDS = 8.0;

    /** How long the swapped target stays displaced, in ticks. */
    public static final int DISPLACED_TICKS = 40;

    public static final DeferredHolder<Glyph, Glyph> BLINK = GLYPHS.register("blink", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            // Non-player casters pass this step with no hop and no charge.
            if (!(ctx.caster() instanceof ServerPlayer player)) return Prepared.GO;
            double gap = targets.point().distanceTo(player.position());
            // Under 1.5 blocks the step goes ahead without moving anyone, the same minimum the
            // shortened hop in blink uses.
            if (gap < 1.5) return Prepared.GO; // nothing to move
            SafeBlink.Plan plan = SafeBlink.plan(player, targets.point(), SafeBlink.Source.SPELL);
            // A plan that does not move refuses the step; the no-room notice is shown only for
            // that outcome and only on a cast that is not quiet.
            if (!plan.moves()) {
                if (!ctx.quiet() && plan.outcome() == SafeBlink.Outcome.NO_ROOM) {
                    SafeBlink.noRoom(player);
                }
                return Prepared.REFUSE;
            }
            Vec3 feet = plan.feet();
            // Payment happens inside the callback, so nothing is charged unless the step runs; the
            // landing fixed here is used as is.
            return Prepared.then(() -> blink(ctx, player, feet));
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double book) {
            // Quotes a 71 kg body over 8 blocks: 0.5 / 71 × 71 × 8 = 4.0 Tuft per target.
            return Quote.perTarget(
                    foldWork(BODY_KG, FLOAT_SECONDS),
                    Say.work("blink", Say.n(BLINK_PER_BLOCK)));
        }
    }).school(School.SPACE).tier(Tier.I)
            .cost(4).arcana(8).color(0xFF8A95FF).build());

    public static final DeferredHolder<Glyph, Glyph> WEIGHTLESS = GLYPHS.register("weightless", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double book, LivingEntity target) {
            if (target.typeHolder().is(Tags.EntityTypes.BOSSES)) return; // bosses are not affected
            // Lasts floatTicks(step), e.g. 160 ticks at step duration 1.0; the fall distance
            // gathered before floating is cleared so it does not count toward landing damage.
            ctx.condition(target, SpaceContent.WEIGHTLESS.get(), 1, floatTicks(step));
            target.resetFallDistance();
            ctx.level().sendParticles(ParticleTypes.END_ROD,
                    target.getX(), target.getY(0.2), target.getZ(), 8, 0.3, 0.1, 0.3, 0.01);
        }

        @Override
        public String amount(double book, double size) {
            // Shown as whole seconds, e.g. size 0.5 gives 4.
            return CommonGlyphs.whole(FLOAT_SECONDS * size);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double book) {
            return Quote.none().leaves(
                    Say.condition(SpaceContent.WEIGHTLESS), Say.condition(SpaceContent.WEIGHT_DEBT));
        }
    }).school(School.SPACE).tier(Tier.II)
            .cost(5).arcana(5).color(0xFFB8C0FF).build());

    /** Game time of each caster's last swap — at most one swap per tick per caster. */
    private static final Map<UUID, Long> SWAPPED = new ConcurrentHashMap<>();

    public static final DeferredHolder<Glyph, Glyph> SWAP = GLYPHS.register("swap", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double book, LivingEntity target) {
            if (!(ctx.caster() instanceof ServerPlayer player)) return;
            if (target == player || !target.isAlive()) return;
            ServerLevel level = ctx.level();
            long now = level.getGameTime();
            // A second target hit by the same caster in the same game tick is skipped; the default
            // -1 never equals a real game time.
            if (SWAPPED.getOrDefault(player.getUUID(), -1L) == now) return; // one swap per tick
            var refusal = refusal(player, target);
            if (refusal != null) { ctx.ledger().stop(refusal); return; }
            Vec3 a = player.position(), b = target.position();
            // Each must fit at the other's current spot, checked before any listener is asked or
            // anything is paid.
            if (!SafeBlink.fits(player, SafeBlink.boxAt(player, b))
                    || !SafeBlink.fits(target, SafeBlink.boxAt(target, a))) {
                Say.stop(ctx, "swap_room");
                return;
            }
            // Because of the short-circuit, the target's teleport event is posted only when the
            // caster's blink event was not canceled.
            if (NeoForge.EVENT_BUS.post(new SafeBlink.BlinkEvent(player, SafeBlink.Source.SPELL, b)).isCanceled()
                    || NeoForge.EVENT_BUS.post(new EntityTeleportEvent(
                            target, level, a.x, a.y, a.z)).isCanceled()) {
                Say.stop(ctx, "swap_claim"); // a listener refused; nothing is paid
                return;
            }
            // Pay before moving anyone — an unpaid swap does not happen.
            double work = swapWork(Say.massKg(player), Say.massKg(target), a.distanceTo(b));
            // Example: 71 kg caster, 90 kg target, 10 blocks apart gives 19 kg × 10 × 0.00704 ≈
            // 1.34 Tuft; equal masses swap for free.
            if (!ctx.ledger().pay(School.SPACE, work)) {
                Say.stop(ctx, "swap", Say.n(work));
                return;
            }
            // Stored only after payment, so refused or unpaid attempts leave the caster free to
            // swap again this tick.
            SWAPPED.put(player.getUUID(), now);
            swap(level, player, target, a, b);
            // Applied after the move, lasting DISPLACED_TICKS (40).
            Conditions.apply(target, SpaceContent.DISPLACED.get(), 1, DISPLACED_TICKS, ctx.origin(target));
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double book) {
            // The real price depends on the target; quote a representative pair over a fixed distance.
            double rep = swapWork(BODY_KG, 90.0, FLOAT_SECONDS);
            // The representative pair is 19 kg apart over 8 blocks, about 1.07 Tuft.
            return Quote.perTarget(rep, Say.work("swap", Say.n(BLINK_PER_BLOCK)))
                    .leaves(Say.leaves("swapped"), Say.condition(SpaceContent.DISPLACED));
        }
    }).school(School.SPACE).tier(Tier.III)
            .cost(10).arcana(10).color(0xFF6F7CF2).build());

    public static void register(IEventBus modBus) {
        // Must be given the mod event bus during setup; the holders above resolve only after this
        // registration.
        GLYPHS.register(modBus);
    }

    /** The shared work formula: Tuft for moving a mass a number of blocks. */
    public static double foldWork(double massKg, double blocks) {
        // Negative mass or distance is clamped to 0, so the price is never negative and grows
        // linearly in both.
        return TUFT_PER_KG_BLOCK * Math.max(0, massKg) * Math.max(0, blocks);
    }

    /** Swap work: the mass difference carried the distance. */
    public static double swapWork(double aKg, double bKg, double blocks) {
        // Only the difference in mass is charged, so swapping with a heavier or lighter body of
        // the same gap costs the same.
        return foldWork(Math.abs(aKg - bKg), blocks);
    }

    /** Whole ticks of hang-time for this cast. */
    public static int floatTicks(Spell.Step step) {
        return (int) Math.round(FLOAT_SECONDS * 20 * step.duration());
    }

    static void blink(CastContext ctx, ServerPlayer player, Vec3 feet) {
        double mass = Say.massKg(player);
        double asked = feet.distanceTo(player.position());
        double work = foldWork(mass, asked);
        if (ctx.ledger().pay(School.SPACE, work)) {
            SafeBlink.go(player, feet);
            return;
        }
        // Not enough for the full hop: try the distance the caster's Tuft can carry.
        double perBlock = foldWork(mass, 1.0);
        // Affordable distance in blocks; with zero mass perBlock is 0 and the full ask is used
        // instead of dividing by zero.
        double can = perBlock <= 0 ? asked : Tuft.get(player) / perBlock;
        // Example: 71 kg asking 12 blocks costs 6.0; with 3 Tuft, can is 6 blocks, so a shorter
        // hop is tried.
        if (can >= 1.5) {
            Vec3 dir = feet.subtract(player.position()).normalize();
            // Replanned from the eye, along the feet-to-landing direction, 0.25 short of the
            // affordable reach, e.g. 5.75 blocks for 6.
            SafeBlink.Plan shorter = SafeBlink.plan(player,
                    player.getEyePosition().add(dir.scale(can - 0.25)),
                    SafeBlink.Source.SPELL);
            Vec3 to = shorter.feet();
            if (shorter.moves() && to != null) {
                double went = to.distanceTo(player.position());
                // Charged by the distance actually gone; a landing not nearer than the ask, or a
                // failed second payment, falls through to blink_none.
                if (went < asked && ctx.ledger().pay(School.SPACE, foldWork(mass, went))) {
                    SafeBlink.go(player, to);
                    // The step still stops after a short hop, reporting distance gone, distance
                    // asked and the full price.
                    Say.stop(ctx, "blink", Say.n(went), Say.n(asked), Say.n(work));
                    return;
                }
            }
        }
        Say.stop(ctx, "blink_none", Say.n(work), Say.n(asked));
    }

    /** Why the swap may not happen — null when it may proceed. */
    public static @Nullable Component refusal(ServerPlayer caster, LivingEntity target) {
        // Bosses and entity types tagged as unable to teleport are refused before any player
        // check.
        if (target.typeHolder().is(Tags.EntityTypes.BOSSES)
                || target.typeHolder().is(Tags.EntityTypes.TELEPORTING_NOT_SUPPORTED)) {
            return Component.translatable("message.melnevex_magic.stopped.swap_cannot", target.getDisplayName());
        }
        // Another player can be swapped when trusted or when the caster may harm them; either one
        // is enough.
        if (target instanceof ServerPlayer other
                && !trusted(caster, other) && !Aim.mayHarm(caster, other)) {
            return Component.translatable("message.melnevex_magic.stopped.swap_player", other.getDisplayName());
        }
        return null;
    }

    /** Whether the two players trust each other enough for a swap. */
    static boolean trusted(ServerPlayer a, ServerPlayer b) {
        return Allegiance.trusted(a, b);
    }

    /** Exchanges the positions of caster and target, dismounting both first. */
    static void swap(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 a, Vec3 b) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, a.x, a.y + 1, a.z, 20, 0.3, 0.6, 0.3, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, b.x, b.y + 1, b.z, 20, 0.3, 0.6, 0.3, 0.05);
        // Both are dismounted first, so each is moved on its own.
        if (player.isPassenger()) player.stopRiding();
        if (target.isPassenger()) target.stopRiding();
        // a and b were captured before either move, so the target lands at the caster's old spot,
        // not the new one.
        player.teleportTo(b.x, b.y, b.z);
        target.teleportTo(a.x, a.y, a.z);
        // Fall distances are cleared so a swap made mid-fall does not carry fall damage to either
        // side.
        player.resetFallDistance();
        target.resetFallDistance();
        // A null player makes the sound audible to everyone nearby, played once at the caster's
        // old position.
        level.playSound(null, BlockPos.containing(a), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 0.8f);
    }
}
