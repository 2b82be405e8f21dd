package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalEndpoint;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Tells registered listeners about completed portal crossings: the traveller, the portal it came
 * through and the portal it reached.
 */
public final class PortalCrossing {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Copy-on-write lets a listener add or remove listeners during fire without breaking the loop;
	 * that pass still sees the old list.
	 */
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	private PortalCrossing() {
	}

	public static void addListener(Listener listener) {
		// Null listeners are ignored, so fire never has to check for them.
		if (listener != null) LISTENERS.add(listener);
	}

	public static void removeListener(Listener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * Announces a completed crossing; does nothing if any argument is {@code null}.
	 */
	static void fire(Entity traveller, PortalEndpoint source, PortalEndpoint target) {
		// Nothing is fired for a partial crossing, since listeners are promised all three parties.
		if (traveller == null || source == null || target == null) return;

		for (Listener listener : LISTENERS) {
			try {
				// Only RuntimeException is caught; errors still propagate and end the loop.
				listener.crossed(traveller, source, target);
			} catch (RuntimeException failure) {
				// One listener failing must not stop the others from hearing about it.
				LOGGER.error("A portal crossing listener failed for {} through {}",
						traveller, source.id(), failure);
			}
		}
	}

	@FunctionalInterface
	public interface Listener {
		void crossed(Entity traveller, PortalEndpoint from, PortalEndpoint to);
	}
}
