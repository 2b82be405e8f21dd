package com.melnevex.portals.portal.plane;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tick phase and lifecycle hooks for the plane.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PlaneHooks {

    private PlaneHooks() {}

    /** Index the portals, start a new wire tick, then run the queued jobs. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        // The index must be refreshed before the queue runs, so queued jobs see this tick's
        // portals.
        PortalPlane.index(event.getServer());
        PlaneWires.newTick();
        PlaneQueue.run(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drop all state so the next server starts empty.
        PlaneQueue.clear();
        // newTick is reused here to clear wire state from the previous tick.
        PlaneWires.newTick();
        PortalPlane.reset();
    }
}
