package com.melnevex.magic.school.electric;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.CastLedger;
import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The Static Exchange: selling Tuft as energy into an energy handler.
 *
 * {@link #plan} prices a sale against the player's Static meter; a sale that
 * would push the meter past {@link #STATIC_LIMIT} sells only up to the limit and
 * discharges on the player.
 *
 * {@link #STATIC} is a 0-10 meter (persistent attachment). It fills as you sell
 * and bleeds over time ({@link #BLEED_PER_SECOND}); a discharge stuns and hurts
 * the player.
 *
 * Tuft becomes Joules at {@link #JOULES_PER_TUFT}. {@link Charge} stores a flat
 * value plus a tick stamp; the live reading is derived on read.
 */
public final class Exchange {

    // ----- the rates -----

    /** 10,000 J buys one Tuft. */
    public static final double JOULES_PER_TUFT = 10_000.0;

    /** Static is a 0-10 meter; past it, a sale discharges. */
    public static final double STATIC_LIMIT = 10.0;

    /** Static leaking away, per second. */
    public static final double BLEED_PER_SECOND = 0.01;

    // ----- the discharge -----

    public static final int   DISCHARGE_STUN_TICKS = 40;  // 2 s
    public static final float DISCHARGE_DAMAGE     = 4f;  // 2 hearts

    private Exchange() {}

    // =================================================================
    // THE VOLTAGE
    // =================================================================

    /**
     * The persistent charge state: a flat {@link #value} plus the {@link #at}
     * tick it was last updated. The live reading bleeds off since the stamp
     * (see {@link #at(long)}).
     */
    public record Charge(double value, long at) {
        public static final Codec<Charge> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("value").forGetter(Charge::value),
                Codec.LONG.fieldOf("at").forGetter(Charge::at)
        ).apply(i, Charge::new));

        /** The Static standing now (game tick {@code now}): the stored value, bled by elapsed time. */
        public double at(long now) {
            // A stamp later than now, for instance after a clock change, is treated as zero
            // elapsed time, so the meter never grows on read.
            return Exchange.bled(value, Math.max(0L, now - at));
        }
    }

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** The Static meter — a 0-10 charge of stored voltage, on the player. */
    public static final Supplier<AttachmentType<Charge>> STATIC = ATTACHMENTS.register("static",
            () -> AttachmentType.<Charge>builder(() -> new Charge(0.0, 0L))
                    .serialize(Charge.CODEC.fieldOf("static"))
                    .build());

    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** The Static meter {@code dry} ticks after being set. */
    public static double bled(double value, long dry) {
        // The bleed is a per-second rate at 20 ticks per second, floored at zero. For example, 5.0
        // left for 12,000 ticks (600 s) bleeds 6.0 and reads 0.
        return Math.max(0.0, value - BLEED_PER_SECOND * dry / 20.0);
    }

    // =================================================================
    // THE PRICE
    // =================================================================

    /** Whole Joules for selling {@code tuft} of Tuft through the exchange (1 Tuft = 10,000 J). */
    public static long joules(double tuft) {
        // A negative request prices as zero. Rounding to whole Joules means 0.00004 Tuft (0.4 J)
        // buys nothing.
        return Math.round(Math.max(0.0, tuft) * JOULES_PER_TUFT);
    }

    /** The sustained power through the exchange: the full battery rate. */
    public static double sustainedWatts() {
        return StormJarBlock.BATTERY_W;
    }

    /**
     * The outcome of selling {@code want} Tuft:
     *   - {@code tuft}: what is sold, capped by the room left under {@link #STATIC_LIMIT};
     *   - {@code joules}: what that buys;
     *   - {@code staticAfter}: the meter once the sale lands ({@link #STATIC_LIMIT} on a discharge);
     *   - {@code discharge}: {@code true} when the request went past the limit.
     *
     * Pure: the caller supplies the standing {@code staticNow}, the {@code roomJ}
     * the handler will accept, and the {@code affordable} Tuft.
     */
    public record Sale(double tuft, long joules, double staticAfter, boolean discharge) {}

    /**
     * Prices a sale without touching the world. For example, want 3, room 50,000 J, staticNow 8.5
     * and affordable 10 give asked 3 and headroom 1.5, so 1.5 Tuft is sold for 15,000 J, the meter
     * ends at 10 and the sale discharges.
     */
    public static Sale plan(double want, long roomJ, double staticNow, double affordable) {
        double asked = Math.max(0.0, Math.min(want, Math.min(roomJ / JOULES_PER_TUFT, affordable)));
        double headroom = Math.max(0.0, STATIC_LIMIT - staticNow);
        double sold = Math.min(asked, headroom);
        // The 1e-9 slack keeps a request that exactly fills the headroom from counting as a
        // discharge through rounding.
        boolean discharge = asked > headroom + 1e-9;
        // On a discharge the meter pins at the limit, or stays above it if it already stood there;
        // otherwise it rises by exactly what was sold.
        double after = discharge ? Math.max(staticNow, STATIC_LIMIT) : staticNow + sold;
        return new Sale(sold, joules(sold), after, discharge);
    }

    // =================================================================
    // THE EXCHANGE
    // =================================================================

    /** The live Static standing on {@code player} (their persistent {@link #STATIC} meter, bled by elapsed time). */
    public static double staticOf(Player player) {
        return player.getExistingData(STATIC)
                .map(c -> c.at(player.level().getGameTime()))
                .orElse(0.0);
    }

    /** Set the persistent Static on {@code player}, stamping now (clears near zero). */
    public static void setStatic(Player player, double value) {
        // Values at or below 1e-6 drop the attachment instead of storing a near-zero charge, so
        // staticOf then reads 0 through its default.
        if (value <= 1e-6) {
            player.removeData(STATIC);
        } else {
            player.setData(STATIC, new Charge(value, player.level().getGameTime()));
        }
    }

    /**
     * The trade's result: how much Tuft left the player, and whether it discharged on them.
     *
     * @param tuft   the Tuft paid (0 when nothing was delivered)
     * @param joules the whole-Joule amount delivered
     */
    public record Result(double tuft, long joules, boolean discharged) {
        public static final Result NONE = new Result(0, 0, false);
    }

    /**
     * Sell {@code want} Tuft of power into {@code handler}.
     *
     * Two passes: a rolled-back probe finds how much the handler will accept;
     * {@link #plan} then caps that by the player's Tuft and Static; one real
     * transaction inserts that amount and commits only when the Tuft is paid.
     * If the request went past the limit, the player is discharged.
     *
     * @param ledger the cast ledger to pay from, or {@code null} to spend the player's Tuft directly
     */
    public static Result sell(ServerPlayer player, EnergyHandler handler, double want, @Nullable CastLedger ledger) {
        // The request is capped at Integer.MAX_VALUE because the handler's insert takes an int.
        long asked = Math.min(Integer.MAX_VALUE, joules(want));

        // Pass 1 — probe how much the handler accepts.
        long room;
        try (Transaction probe = Transaction.openRoot()) {
            // The probe transaction is closed without a commit, so this insert only measures room
            // and delivers nothing.
            room = handler.insert((int) asked, probe); // probe rolls back unconditionally
        }

        Sale sale = plan(want, room, staticOf(player), Tuft.get(player));
        long joules = 0;
        double tuft = 0;

        // Pass 2 — insert and pay, one commit.
        if (sale.tuft() > 1e-6 && sale.joules() > 0) {
            try (Transaction t = Transaction.openRoot()) {
                // The handler may accept less than the probe reported, so payment is based on what
                // this insert actually accepted, not on the plan.
                int accepted = handler.insert((int) Math.min(Integer.MAX_VALUE, sale.joules()), t);
                double d = accepted / JOULES_PER_TUFT;
                boolean ok = ledger != null
                        ? ledger.pay(School.ELECTRIC, d)
                        : Tuft.spend(player, (float) d);
                // Without a commit the insert rolls back when the transaction closes, so a failed
                // payment or a zero acceptance delivers nothing and takes no Tuft.
                if (ok && accepted > 0) {
                    t.commit();
                    tuft = d;
                    joules = accepted;
                }
            }
        }

        // The meter: only what was delivered charges it.
        double after = staticOf(player) + joules / JOULES_PER_TUFT;
        // A discharge follows the request, not the delivery, so asking past the limit shocks the
        // player even when nothing was inserted.
        if (sale.discharge()) {
            discharge(player);
            after = Math.max(after, STATIC_LIMIT);
        }
        // The stored meter never exceeds STATIC_LIMIT and is stamped with the current tick.
        setStatic(player, Math.min(after, STATIC_LIMIT));
        return new Result(tuft, joules, sale.discharge());
    }

    /**
     * A shock: stuns the player, deals lightning damage, and shows sparks, a
     * sound and an overlay message.
     */
    public static void discharge(ServerPlayer player) {
        ServerLevel level = player.level();
        Origin origin = Origin.spell(ElectricGlyphs.CHARGE.getId(),
                Component.translatable(ElectricGlyphs.CHARGE.get().langKey()),
                player, player);
        // The stun and the damage are always applied together; STUNNED is given at level 1 for
        // DISCHARGE_STUN_TICKS.
        Conditions.apply(player, ElectricContent.STUNNED.get(), 1, DISCHARGE_STUN_TICKS, origin);
        player.hurtServer(level, level.damageSources().lightningBolt(), DISCHARGE_DAMAGE);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY(0.5), player.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.6f, 1.8f);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.static.discharge", Math.round(STATIC_LIMIT)));
    }
}
