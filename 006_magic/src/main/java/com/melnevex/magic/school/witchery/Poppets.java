package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jspecify.annotations.Nullable;

/**
 * The protection poppet: bound to a player, charged over time, and burnt to
 * cancel that player's death.
 */
public final class Poppets {

    /** Ticks a bound poppet takes to charge: three in-game days. */
    public static final long CHARGE_TICKS = 24_000L * 3L;
    /** Tuft it costs to bind a blank poppet. */
    public static final float WAKE_TUFT = 10.0F;
    /** Health a saved owner is left with. */
    public static final float LEAVES_HEALTH = 4.0F;

    /**
     * What a poppet holds: whose it is, and since when it has been bound.
     */
    public record Binding(UUID owner, String name, long boundAt) {

        /**
         * These field names are what is stored on the item. Renaming one stops saved poppets from
         * loading.
         */
        public static final Codec<Binding> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Binding::owner),
                Codec.STRING.fieldOf("name").forGetter(Binding::name),
                Codec.LONG.fieldOf("bound_at").forGetter(Binding::boundAt)
        ).apply(i, Binding::new));

        /**
         * Both sides must read the fields in this same order.
         */
        public static final StreamCodec<ByteBuf, Binding> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Binding::owner,
                ByteBufCodecs.STRING_UTF8, Binding::name,
                ByteBufCodecs.VAR_LONG, Binding::boundAt,
                Binding::new
        );

        /**
         * A poppet is charged from exactly CHARGE_TICKS after binding. A bound time later than now
         * gives a negative span, so it is not charged.
         */
        public boolean charged(long now) {
            return now - this.boundAt >= CHARGE_TICKS;
        }

        /**
         * For example, 36000 ticks after binding gives 0.5. The result is held to between 0 and 1.
         */
        public float charge(long now) {
            return (float) Math.clamp((now - this.boundAt) / (double) CHARGE_TICKS, 0.0, 1.0);
        }
    }

    static void register() {
        // HIGH priority runs this before normal-priority death listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingDeathEvent.class, Poppets::saves);
    }

    /**
     * The most-charged poppet in the inventory bound to this player, if any;
     * with {@code chargedOnly}, only fully charged ones count.
     */
    public static @Nullable ItemStack best(ServerPlayer player, boolean chargedOnly) {
        long now = player.level().getGameTime();
        ItemStack best = null;
        // Starting below zero lets a poppet with zero charge still be picked.
        float most = -1.0F;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            Binding bound = stack.get(WitcheryContent.POPPET.get());
            if (bound == null || !bound.owner().equals(player.getUUID())) {
                continue;
            }
            if (chargedOnly && !bound.charged(now)) {
                continue;
            }
            float charge = bound.charge(now);
            // The comparison is strict, so on equal charge the earliest slot wins.
            if (charge > most) {
                most = charge;
                best = stack;
            }
        }
        return best;
    }

    private static void saves(LivingDeathEvent event) {
        // A death already cancelled by another listener is left alone and costs no poppet.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Damage that bypasses invulnerability is not averted.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        ItemStack poppet = best(player, true);
        if (poppet == null) {
            return;
        }
        // Cancel first, then spend the poppet, then restore health. The player is only saved if a
        // charged poppet was found.
        event.setCanceled(true);
        burn(player, poppet);
        player.setHealth(LEAVES_HEALTH);
        // Coming back costs a spell of weakness, attributed to a worn poppet.
        Conditions.withOrigin(Origin.worn(
                        new ItemStack(WitcheryContent.PROTECTION_POPPET.get()), player),
                () -> player.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, 20 * 30, 0)));
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.saved"));
    }

    /** Spending a poppet shows, to the bearer and to the room. */
    public static void burn(ServerPlayer holder, ItemStack poppet) {
        // Only one poppet is taken from the stack.
        poppet.shrink(1);
        holder.level().sendParticles(ParticleTypes.LARGE_SMOKE,
                holder.getX(), holder.getY(0.6), holder.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
        holder.level().playSound(null, holder.blockPosition(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    private Poppets() {}
}
