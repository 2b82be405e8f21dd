package com.melnevex.core.bond;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The summons' side of MelneVex Core: registers the attachment, the game rules, the tests and
 * the commands, and hangs the summon logic off the game events. World logic runs only on the
 * server.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreSummons {

    private CoreSummons() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
            BondKinds.id("summon"),
            () -> Summons.ATTACHMENT);

        event.register(Registries.GAME_RULE, BondKinds.id("summons_per_player"), () -> Summons.PER_CASTER);
        event.register(Registries.GAME_RULE, BondKinds.id("summons_nearby"), () -> Summons.NEARBY);

        SummonGameTests.registerFunctions(event);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        SummonGameTests.register(event);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        SummonCommands.register(event);
    }

    // -- Lifecycle ------------------------------------------------------------------------

    /** Runs after every other listener of the same event, and only if none cancelled the join. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        // Client-side joins are ignored, and so is a join another listener already cancelled, so
        // Summons.joined never sees an entity that will not actually enter the level.
        if (event.getLevel().isClientSide() || event.isCanceled()) return;
        // A false result refuses the entity; loadedFromDisk tells Summons whether this is a fresh
        // spawn or a reload from a save.
        if (!Summons.joined(event.getEntity(), event.loadedFromDisk())) {
            // The entity may not join the level.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Summons.left(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        // LOWEST priority plus the cancel check means only deaths that really happen end a bond.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        Summons.died(event.getEntity());
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!event.getEntity().level().isClientSide()) {
            Summons.loggedOut(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the world has ticked.
        Summons.tick(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears whatever Summons holds in memory, so nothing carries over into the next server
        // started in the same process.
        Summons.clear();
    }

    // -- Rules ----------------------------------------------------------------------------

    /** A summon drops a new target that it may not fight. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void target(LivingChangeTargetEvent event) {
        LivingEntity summon = event.getEntity();
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // A null new target means the mob is dropping its target, which is always allowed.
        if (target == null || summon.level().isClientSide()) return;
        if (!Bonds.isSummon(summon)) return;
        if (!Allegiance.mayTarget(summon, target)) {
            // Clearing the new target rather than cancelling the event leaves the summon with no
            // target at all.
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /** A summon does not change dimension, except while being returned. */
    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        // The return itself may cross dimensions, so the block is lifted while Summons reports a
        // return in progress.
        if (Summons.returning()) return;
        // A move within the same dimension is never blocked.
        if (entity.level().dimension() == event.getDimension()) return;
        if (Bonds.isSummon(entity)) event.setCanceled(true);
    }

    /** A summon leaves no drops. */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (Bonds.isSummon(event.getEntity())) event.setCanceled(true);
    }

    /** A summon leaves no experience. */
    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        if (Bonds.isSummon(event.getEntity())) event.setCanceled(true);
    }

    /** A summoned mob does not convert into another entity. */
    @SubscribeEvent
    public static void convert(LivingConversionEvent.Pre event) {
        // Checks Summons.summoned rather than Bonds.isSummon, so this rule keys on the summon's
        // own record.
        if (Summons.summoned(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Damage dealt by a summon to a non-player counts as dealt by the player the summon
     * answers to, if that principal is a player.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void credit(LivingIncomingDamageEvent event) {
        // LOW priority with a cancel check: damage another listener has already cancelled grants
        // no credit.
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        // Players are skipped as targets, so a summon hitting a player never counts as that
        // player's own hit.
        if (attacker == null || target.level().isClientSide() || target instanceof Player) return;
        if (!Bonds.isSummon(attacker)) return;
        if (Allegiance.principal(attacker).entity() instanceof Player player) {
            // The 100 is the number of ticks the player credit lasts, so drops and experience
            // treat the kill as a player's.
            target.setLastHurtByPlayer(player, 100);
        }
    }
}
