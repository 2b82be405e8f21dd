package com.melnevex.portals.mobs;

import com.melnevex.portals.crossing.PortalCrossing;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The glue: entity, tick and server events in, {@link MobFollow} calls out.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MobPortalEvents {

	/** Reports portal crossings on the server to {@link MobFollow}. */
	private static final PortalCrossing.Listener CROSSINGS = (traveller, source, target) -> {
		// Crossings on a client level are ignored.
		if (traveller.level() instanceof ServerLevel level) {
			MobFollow.server().onCrossed(traveller, source, target, level.getServer().getTickCount());
		}
	};

	private MobPortalEvents() {}

	/**
	 * Lowest priority so that higher-priority handlers act on the event first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTravel(EntityTravelToDimensionEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel from)) {
			return;
		}
		MobFollow.server().onTravel(from, event.getEntity(), event.getDimension(), from.getServer().getTickCount());
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		// Timestamps and delays are in server ticks.
		MobFollow.server().tick(event.getServer(), event.getServer().getTickCount());
	}

	@SubscribeEvent
	public static void onStarting(ServerStartingEvent event) {
		// Clears anything left from an earlier server and registers the listener once.
		MobFollow.server().clear();
		MobDoorways.forget();
		// Removing before adding keeps the listener registered exactly once if a server starts
		// again without stopping.
		PortalCrossing.removeListener(CROSSINGS);
		PortalCrossing.addListener(CROSSINGS);
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		// The listener is removed first so that no crossing reaches state while it is being
		// cleared.
		PortalCrossing.removeListener(CROSSINGS);
		MobFollow.server().clear();
		MobDoorways.forget();
	}
}
