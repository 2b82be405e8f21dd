package com.melnevex.tech.sim.world;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The factory model's server-side events on the game bus. */
@EventBusSubscriber(modid = "melnevex_tech")
public final class FactoryEvents {

    private FactoryEvents() {}

    /** Advances the factory after the server tick, at low priority so other listeners run first. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void serverTick(ServerTickEvent.Post event) {
        // of() opens the world on first use, so the first tick of a server creates it; the other
        // listeners only use current() and do nothing before that.
        FactoryWorld world = FactoryWorld.of(event.getServer());
        if (world != null) world.tick();
    }

    /** A server level loaded: the power topology starts listening to it. */
    @SubscribeEvent
    public static void levelLoaded(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FactoryWorld world = FactoryWorld.current(level.getServer());
            if (world != null) world.levelLoaded(level);
        }
    }

    /** A server level is unloading: its views are unbound. */
    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FactoryWorld world = FactoryWorld.current(level.getServer());
            if (world != null) world.levelUnloaded(level);
        }
    }

    /** Datapacks reloaded on the server: the catalog is rebuilt. */
    @SubscribeEvent
    public static void datapacks(OnDatapackSyncEvent event) {
        // A non-null player means only that player is being synced; rebuilding the catalog then
        // would repeat work for every join.
        if (event.getPlayer() != null) return; // a sync for one joining player, not a reload
        FactoryWorld world = FactoryWorld.current(event.getPlayerList().getServer());
        if (world != null) world.reloaded();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static world so a later server in the same process cannot reach this one.
        FactoryWorld.stopped(event.getServer());
    }
}
