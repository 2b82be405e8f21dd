package com.melnevex.portals.dim;

import com.melnevex.portals.command.PortalCommandHooks;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server events that drive {@link LazyDimensions}. Kept apart from the policy so that these
 * stay a list of one-liners.
 */
@EventBusSubscriber(modid = PortalTicketSink.MOD_ID)
public final class LazyDimensionHooks {

    private LazyDimensionHooks() {}

    /** Levels tick between the server tick's Pre and Post events; unloading waits until after. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void levelsTicking(ServerTickEvent.Pre event) {
        LevelLoop.enter();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void levelsTicked(ServerTickEvent.Post event) {
        LevelLoop.exit();
    }

    /**
     * Lowest priority puts the pass after every other tick handler, so levels built or unloaded
     * here are never seen half-done by them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        LazyDimensions.get().tick(event.getServer(), PortalCommandHooks.manager());
    }

    /** Records which runtime dimension, if any, a player is in as the player is saved. */
    @SubscribeEvent
    public static void playerSaved(PlayerEvent.SaveToFile event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // A player in a non-runtime dimension passes null, which removes any earlier record for
        // them.
        LazyDimensionData.get(level.getServer()).playerSaved(
            event.getEntity().getUUID(), runtimeId(level.getServer(), level).orElse(null));
    }

    /** Records whether a runtime level holds persistent tickets or forced chunks as it is saved. */
    @SubscribeEvent
    public static void levelSaved(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only runtime-owned levels are recorded; saves of other levels are ignored.
        runtimeId(level.getServer(), level).ifPresent(id -> LazyDimensionData.get(level.getServer())
            .levelSaved(id, LazyDimensions.holdsSavedTickets(level)));
    }

    /** Clears the level-loop flag and the idle state at the boundaries of a server's life. */
    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        // Static state outlives a server in the same process, so it is cleared both before one
        // starts and after it stops.
        LevelLoop.exit();
        LazyDimensions.get().reset();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LevelLoop.exit();
        LazyDimensions.get().reset();
    }

    /** The id of {@code level} if it is a runtime-owned dimension, otherwise empty. */
    private static Optional<Identifier> runtimeId(MinecraftServer server, ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return server.getDataStorage()
            .computeIfAbsent(PortalWorldData.TYPE).catalog().get(id)
            .filter(DimensionDefinition::isRuntimeOwned)
            .map(DimensionDefinition::id);
    }

}
