package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Reading deeds off the world. Every deed or taboo is a {@link Favour} change for one power.
 */
public final class Deeds {

    // Striking allies counts once per cooldown, not once per hit.
    private static final long HOUSEHOLD_COOLDOWN = 100L;
    /**
     * Keyed by player UUID and holding the game time of the last counted ally strike; entries are
     * only ever written, never removed.
     */
    private static final Map<UUID, Long> LAST_HOUSEHOLD = new ConcurrentHashMap<>();

    static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(Deeds::smelted);
        bus.addListener(Deeds::slept);

        bus.addListener(Deeds::bred);
        bus.addListener(Deeds::tamed);
        bus.addListener(Deeds::traded);
        bus.addListener(Deeds::walked);
        bus.addListener(Deeds::killed);
        bus.addListener(Deeds::household);
    }

    /** A deed, weighed by whether the player was witnessed. */
    public static float deed(ServerPlayer player, Power power, float base) {
        // The witness flag comes from Favour.witnessed at the moment of the deed, so the same act
        // can weigh differently depending on who is near.
        return Favour.add(player, power, base, Favour.Source.DEED, Favour.witnessed(player));
    }

    /** A taboo, never counted as witnessed. */
    public static float taboo(ServerPlayer player, Power power, float base) {
        // Taboos pass false for witnessed unconditionally, so being seen never changes their
        // weight.
        return Favour.add(player, power, base, Favour.Source.TABOO, false);
    }

    /** Raising the dead is a taboo against Rest. */
    public static void raised(ServerPlayer player) {
        taboo(player, Power.REST, 3f);
    }

    private static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Max with 1 keeps a zero-count smelting result worth the base 0.1; five items give 0.5.
        deed(player, Power.HEARTH, 0.1f * Math.max(1, event.getSmelting().getCount()));
    }

    private static void slept(PlayerWakeUpEvent event) {
        // A wake-up flagged immediate earns nothing, so only sleeping through counts.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.wakeImmediately()) return;
        deed(player, Power.HEARTH, 2f);
        deed(player, Power.REST, 1f);
    }

    private static void bred(BabyEntitySpawnEvent event) {
        if (event.getCausedByPlayer() instanceof ServerPlayer player) deed(player, Power.HERD, 2f);
    }

    private static void tamed(AnimalTameEvent event) {
        if (event.getTamer() instanceof ServerPlayer player) deed(player, Power.HERD, 3f);
    }

    private static void traded(TradeWithVillagerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) deed(player, Power.ROAD, 1f);
    }

    /**
     * Distance walked, counted on arrival: a cell earns its mark the first time it is stood
     * in ({@code FavourState}). Checked every 100 ticks.
     */
    private static void walked(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 0
                || player.isSpectator()) return;
        // Block coordinates shifted right by six give a 64-block cell; block x 130 falls in cell
        // 2, block x -1 in cell -1.
        long region = region(player.level().dimension().identifier().hashCode(),
                player.getBlockX() >> 6, player.getBlockZ() >> 6);
        FavourState s = FavourState.of(player);
        // A cell already in the walked set earns nothing again.
        if (s.walked(region)) return;
        // The state read before this write still lacks the new cell, so the emptiness test below
        // sees the set as it was before arrival.
        FavourState.set(player, s.walking(region));
        // The first cell ever entered is free; only later ones earn.
        if (!s.regions().isEmpty()) deed(player, Power.ROAD, 1f);
    }

    /** A stable key for a 64×64 landscape cell: world hash, then the cell's two coordinates. */
    public static long region(int world, int cx, int cz) {
        // Each cell coordinate is masked to 20 bits, so negatives wrap into the field and cells
        // more than about a million apart share a bit pattern; the world hash is shifted 40 bits
        // and XORed over the rest, so its low bits overlap neither coordinate.
        return ((long) world << 40) ^ ((cx & 0xfffffL) << 20) ^ (cz & 0xfffffL);
    }

    private static void killed(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only the server side changes favour.
        if (dead.level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;

        // The branches are exclusive and checked in this order, so an undead villager counts only
        // as undead, and a named baby animal only once.
        if (dead.typeHolder().is(EntityTypeTags.UNDEAD)) {
            // Raised undead earn nothing; only the earth's own walkers do.
            if (!Hallows.raised(dead)) deed(player, Power.REST, 0.5f);
        } else if (dead instanceof AbstractVillager) {
            taboo(player, Power.ROAD, 10f);
        } else if (dead instanceof Animal animal && animal.isBaby()) {
            taboo(player, Power.HERD, 5f);
        } else if (dead.hasCustomName() && !(dead instanceof Enemy)) {
            taboo(player, Power.HERD, 5f);
        }
    }

    /**
     * Striking an ally is a taboo against the Hearth, counted at most once per
     * {@link #HOUSEHOLD_COOLDOWN} ticks per player.
     */
    private static void household(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        // A hit already cancelled by another listener does not count.
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Hurting oneself never counts, even if the player is reported as their own ally.
        if (player == target) return;
        if (!Allegiance.allied(player, target)) return;

        long now = player.level().getGameTime();
        Long last = LAST_HOUSEHOLD.get(player.getUUID());
        // Time is game time of the attacker's level; with a cooldown of 100 a strike at 250 after
        // one at 200 is ignored, one at 300 counts.
        if (last != null && now - last < HOUSEHOLD_COOLDOWN) return;
        // The timestamp moves only on a counted strike, so steady hitting still counts once every
        // 100 ticks.
        LAST_HOUSEHOLD.put(player.getUUID(), now);
        taboo(player, Power.HEARTH, 2f);
    }

    private Deeds() {}
}
