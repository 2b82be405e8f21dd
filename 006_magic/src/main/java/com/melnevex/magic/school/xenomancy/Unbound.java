package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The beings no longer under their pact.
 *
 * A being that breaks loose is not killed: its summons and bonds are settled, it is healed, and it turns on its foe
 * for a while. When the respite runs out it is sent back; if a player kills it first, it drops its seal.
 */
public final class Unbound {
    /**
     * The respite in ticks.
     */
    public static final int LASTS = 1_200;

    /**
     * The level the being is loose in, the tick its respite ends, and the foe it turned on.
     */
    private record Loose(ResourceKey<Level> level, long until, @Nullable UUID foe) {
    }

    /**
     * Kept in memory only: keyed by entity UUID and cleared when the server stops, so nothing
     * survives a restart.
     */
    private static final Map<UUID, Loose> LOOSE = new LinkedHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Unbound::tick);
        NeoForge.EVENT_BUS.addListener(Unbound::died);
        // Forget every loose being when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent _done) -> Unbound.LOOSE.clear());
    }

    /**
     * Turn the being out: free immediately, at full health, and set on the given foe if it may target it.
     */
    public static void loose(Mob being, @Nullable LivingEntity foe) {
        if (!(being.level() instanceof ServerLevel level)) {
            return;
        }
        if (Summons.summoned(being)) {
            // Summons are settled before bonds are released and before the being is put in the
            // map.
            Summons.settle(being);
        }
        // Any bond it had ends as well.
        com.melnevex.core.bond.Bonds.release(being);
        // Healed so it does not start its respite weakened by the fight that freed it.
        being.setHealth(being.getMaxHealth());
        // Looseing the same being again replaces its entry, restarting the respite and its foe.
        Unbound.LOOSE.put(
                being.getUUID(),
                new Loose(level.dimension(), level.getGameTime() + LASTS, foe == null ? null : foe.getUUID())
        );
        // The foe is remembered even when it may not be targeted now; expire checks again later.
        if (foe != null && Allegiance.mayTarget(being, foe)) {
            being.setTarget(foe);
        }
    }

    public static boolean is(Entity entity) {
        return Unbound.LOOSE.containsKey(entity.getUUID());
    }

    public static long until(Entity entity) {
        Loose loose = Unbound.LOOSE.get(entity.getUUID());
        return loose == null ? -1 : loose.until();
    }

    /**
     * Ends the being's stay: summoned bodies leave as expired, anything else vanishes.
     */
    public static void sendBack(Mob being) {
        // Removed first so the being is no longer counted as loose while it leaves.
        Unbound.LOOSE.remove(being.getUUID());
        if (being.level() instanceof ServerLevel level) {
            if (being instanceof Summons.Body) {
                ((Summons.Body) being).leave(level, Summon.End.EXPIRED);
            } else {
                Summons.poof(level, being);
            }
        }
        // Discarded even outside a server level, after any leave or poof effect.
        being.discard();
    }

    /**
     * Checks the loose beings every ten ticks.
     */
    private static void tick(ServerTickEvent.Post _tick) {
        // Skips idle servers and checks only on ticks divisible by 10.
        if (Unbound.LOOSE.isEmpty() || _tick.getServer().getTickCount() % 10 != 0) {
            return;
        }
        Unbound.expire(_tick.getServer());
    }

    public static void expire(MinecraftServer server) {
        // Iterates a copy because sendBack and the dead-entry cleanup remove from the map.
        for (Map.Entry<UUID, Loose> entry : List.copyOf(Unbound.LOOSE.entrySet())) {
            ServerLevel level = server.getLevel(entry.getValue().level());
            Entity found = level == null ? null : level.getEntity(entry.getKey());
            // Entries whose level or entity can no longer be found, or whose being is dead, are
            // dropped silently.
            if (!(found instanceof Mob being) || !being.isAlive()) {
                Unbound.LOOSE.remove(entry.getKey());
                continue;
            }
            if (level.getGameTime() >= entry.getValue().until()) {
                Unbound.sendBack(being);
                continue;
            }
            // Without a target, go back after the foe if it is close by in the same level.
            UUID foe = entry.getValue().foe();
            if (being.getTarget() == null
                    && foe != null
                    && level.getEntity(foe) instanceof LivingEntity target
                    && target.level() == level
                    && target.distanceToSqr(being) < 1_024d
                    && Allegiance.mayTarget(being, target)) {
                being.setTarget(target);
            }
        }
    }

    /**
     * Brings the end of the being's respite closer by the given ticks.
     */
    public static void age(Entity entity, long ticks) {
        Loose loose = Unbound.LOOSE.get(entity.getUUID());
        if (loose != null) {
            // Records are immutable, so a new entry is stored; a negative tick count pushes the
            // end later.
            Unbound.LOOSE.put(entity.getUUID(), new Loose(loose.level(), loose.until() - ticks, loose.foe()));
        }
    }

    /**
     * A loose being killed on behalf of a player drops its seal.
     */
    private static void died(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (event.isCanceled() || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Removing here means a loose being only drops its seal once, and non-loose deaths drop
        // nothing.
        if (Unbound.LOOSE.remove(dead.getUUID()) == null) {
            return;
        }
        // The killer must answer to a player.
        Entity killer = event.getSource().getEntity();
        // Counts kills by anything whose principal is a player, such as its own summons.
        boolean byHand = killer != null && Allegiance.principal(killer).entity() instanceof Player;
        if (!byHand) {
            return;
        }
        Seal seal = Seals.byBeing(dead.getType());
        if (seal == null) {
            return;
        }
        // Drops half a block above the body's feet.
        ItemEntity drop = new ItemEntity(level, dead.getX(), dead.getY() + 0.5, dead.getZ(), new ItemStack(seal.item().get()));
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    private Unbound() {}
}
