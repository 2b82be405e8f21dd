/*
 * Receives planet time sync packets on the client and stores their planets in LocalTime, then
 * clears the stored planets when the local player logs out. The handlers are registered through
 * the EventBusSubscriber annotation, so nothing calls them directly.
 */
package com.melnevex.portals.client;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.dim.planet.PlanetTimePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-side handler for {@link PlanetTimePayload}. Forwards the server's planet
 * sync packets into {@link LocalTime}.
 */
@EventBusSubscriber(modid = MelneVexPortals.MOD_ID, value = Dist.CLIENT)
public final class PlanetTimeClient {

	private PlanetTimeClient() {
	}

	@SubscribeEvent
	static void register(RegisterClientPayloadHandlersEvent event) {
		event.register(PlanetTimePayload.TYPE, (payload, context) -> receive(payload));
	}

	@SubscribeEvent
	static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
		LocalTime.clearClientPlanets();
	}

	// Applies a PlanetTimePayload's contents to LocalTime, replacing or merging.
	static void receive(PlanetTimePayload payload) {
		Map<ResourceKey<Level>, Planet> planets = new HashMap<>();
		for (PlanetTimePayload.Entry entry : payload.planets()) {
			Planet planet = entry.planet();
			// An entry without a planet is skipped, so it neither adds nor overwrites a dimension.
			if (planet == null) continue;
			// Each entry's dimension id is turned into a key in the dimension registry. If one
			// payload names the same dimension twice, the later entry wins in the map.
			planets.put(ResourceKey.create(Registries.DIMENSION, entry.dimension()), planet);
		}
		// When replace is set, the whole map goes to replaceClientPlanets, even if it is empty,
		// for example when every entry had a null planet. Otherwise each planet is passed to
		// putClientPlanet one at a time.
		if (payload.replace()) LocalTime.replaceClientPlanets(planets);
		else planets.forEach(LocalTime::putClientPlanet);
	}
}
