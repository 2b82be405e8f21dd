/*
 * Sets up the portal mod by building one shared set of services and attaching them, along with
 * many static installers, to the mod bus and the game event bus. The dimension manager, network
 * and streamer instances are handed into the crossing and interaction services, so those services
 * work on the same objects. Server events then reach the services in a fixed order: on start,
 * runtime dimensions are restored before crossings start; on each post-tick, streaming runs before
 * crossings, interactions and the map; login and logout are forwarded per player. Shutdown is
 * split so that transient per-session state is cleared while the server is stopping, and the
 * dimensions, network sessions and map are reset once it has stopped.
 */
package com.melnevex.portals;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.team.TeamService;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.command.PortalClientCommands;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.crossing.PortalCrossingService;
import com.melnevex.portals.dim.PortalChunkGenerators;
import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetFactsImpl;
import com.melnevex.portals.dim.planet.PlanetFeatures;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.gametest.PortalGameTests;
import com.melnevex.portals.interaction.PortalInteractionService;
import com.melnevex.portals.lighting.PortalLightBridge;
import com.melnevex.portals.map.WorldMapService;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.stream.RemoteWorldStreamer;
import com.melnevex.portals.wrap.WrapShift;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(MelneVexPortals.MOD_ID)
public final class MelneVexPortals {

	public static final String MOD_ID = "melnevex_portals";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The crossing service receives the same dimension manager, network and streamer instances
	 * that this class later ticks and resets, so resetting one here affects what the others see.
	 */
	private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
	private final PortalNetwork network = new PortalNetwork();
	private final RemoteWorldStreamer streaming = new RemoteWorldStreamer(network);
	private final PortalCrossingService crossings = new PortalCrossingService(dimensions, network, streaming);
	private final PortalInteractionService interactions = new PortalInteractionService(network);
	private final WorldMapService worldMap = new WorldMapService();

	public MelneVexPortals(ModContainer container, IEventBus modBus) {
		PortalChunkGenerators.register(modBus);
		PortalTicketSink.register(modBus);
		PlanetFeatures.register(modBus);
		// Payload and world map registrations go on the mod bus, while the command and gameplay
		// listeners below go on the NeoForge game bus.
		modBus.addListener(network::register);
		modBus.addListener(worldMap::register);
		TeamService.listen(worldMap::teamsChanged);
		NeoForge.EVENT_BUS.addListener(worldMap::registerCommands);
		modBus.addListener(WrapShift::register);
		FarTerrainService.install(modBus);
		PortalGameTests.install(modBus);
		PortalCommandHooks.install(dimensions, network);
		WorldMaker.install(new PlanetWorlds());
		PlanetFacts.install(new PlanetFactsImpl());
		// Release a planet's bounds when its server level unloads.
		NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
			// Unload also fires for client levels, so only server levels are passed on to release
			// their bounds.
			if (event.getLevel() instanceof ServerLevel level) PlanetWorlds.releaseBounds(level);
		});
		NeoForge.EVENT_BUS.addListener(PortalCommands::register);
		PortalLightBridge.install();
		NeoForge.EVENT_BUS.addListener(this::starting);
		NeoForge.EVENT_BUS.addListener(this::tick);
		NeoForge.EVENT_BUS.addListener(this::login);
		NeoForge.EVENT_BUS.addListener(this::logout);
		NeoForge.EVENT_BUS.addListener(this::stopping);
		NeoForge.EVENT_BUS.addListener(this::stopped);
		// ClientBootstrap is only touched on the client distribution, so its references to
		// client-only classes are not resolved on a dedicated server.
		if (FMLEnvironment.getDist() == Dist.CLIENT) ClientBootstrap.init(modBus);
		LOGGER.info("MelneVex_Portals {} initialized", container.getModInfo().getVersion());
	}

	/**
	 * The count of restored dimensions is only logged. Restoration runs before the crossing
	 * service hears that the server started.
	 */
	private void starting(ServerStartingEvent event) {
		int restored = dimensions.restoreAtStartup(event.getServer());
		crossings.onServerStarted(event.getServer());
		LOGGER.info("Restored {} runtime portal dimensions", restored);
	}

	private void tick(ServerTickEvent.Post event) {
		// computeIfAbsent fetches the saved portal data, creating it if it is absent, on every
		// tick, so the streamer always gets the current portal collection.
		streaming.tick(event.getServer(),
				event.getServer().getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals());
		crossings.onServerTick(event);
		interactions.onServerTick(event.getServer());
		worldMap.tick(event.getServer());
	}

	private void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are forwarded. The command hooks are synced first, then
		// crossings and the map learn of the player.
		if (event.getEntity() instanceof ServerPlayer player) {
			PortalCommandHooks.syncToPlayer(player);
			crossings.onPlayerLoggedIn(player);
			worldMap.login(player);
		}
	}

	private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			streaming.onPlayerLogout(player);
			crossings.onPlayerLoggedOut(player);
			interactions.onPlayerLogout(player);
			worldMap.logout(player);
		}
	}

	/**
	 * This runs while the server can still look up its levels through getLevel, which the light
	 * bridge is given in order to clear its state.
	 */
	private void stopping(ServerStoppingEvent event) {
		PortalLightBridge.clear(false, event.getServer()::getLevel);
		streaming.onServerStopping();
		crossings.reset();
		interactions.reset();
	}

	/**
	 * Runs after shutdown completes, dropping dimension, network session and map state so that a
	 * later server start in the same process begins empty.
	 */
	private void stopped(ServerStoppedEvent event) {
		dimensions.reset();
		network.clearSessions();
		worldMap.reset();
	}

	private static final class ClientBootstrap {

		static void init(IEventBus bus) {
			PortalClient.init(bus);
			PortalCommandHooks.installClientDiagnostics(PortalClient::diagnosticsReport);
			NeoForge.EVENT_BUS.addListener(PortalClient::onClientTick);
			NeoForge.EVENT_BUS.addListener(PortalClient::onOpaqueFeatures);
			NeoForge.EVENT_BUS.addListener(PortalClientCommands::register);
			NeoForge.EVENT_BUS.addListener(ClientBootstrap::disconnect);
		}

		/**
		 * When the local player disconnects, this lets the client side of the portals discard its
		 * state.
		 */
		static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
			PortalClient.onClientDisconnect();
		}
	}
}
