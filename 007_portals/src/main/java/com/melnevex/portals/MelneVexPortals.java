/*
 * Entry point that builds one shared set of portal services and wires them to the mod and game
 * event buses. The dimension manager and network are created first and handed to the streamer,
 * crossing and interaction services, so all listeners act on the same instances. Server listeners
 * run a fixed lifecycle: restore on start, per-tick updates, login and logout handling, then
 * cleanup split between stopping and stopped. Client-only setup runs only when the loader reports
 * the client dist.
 */
package com.melnevex.portals;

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
import com.melnevex.portals.dim.planet.PlanetWorlds;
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
import net.minecraft.world.level.LevelAccessor;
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
	 * Field initializers run in declaration order, so each service can only be given instances
	 * declared above it.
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
		// These registration methods are bound as mod-bus listeners, so they run when the mod bus
		// fires their events rather than here.
		modBus.addListener(network::register);
		modBus.addListener(worldMap::register);
		modBus.addListener(WrapShift::register);
		PortalGameTests.install(modBus);
		PortalCommandHooks.install(dimensions, network);
		WorldMaker.install(new PlanetWorlds());
		// Only server levels have planet bounds to release; client-side level unloads fail the
		// instanceof check and are ignored.
		NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
			LevelAccessor accessor = event.getLevel();
			if (accessor instanceof ServerLevel level) {
				PlanetWorlds.releaseBounds(level);
			}
		});
		NeoForge.EVENT_BUS.addListener(PortalCommands::register);
		PortalLightBridge.install();
		NeoForge.EVENT_BUS.addListener(this::starting);
		NeoForge.EVENT_BUS.addListener(this::tick);
		NeoForge.EVENT_BUS.addListener(this::login);
		NeoForge.EVENT_BUS.addListener(this::logout);
		NeoForge.EVENT_BUS.addListener(this::stopping);
		NeoForge.EVENT_BUS.addListener(this::stopped);
		if (FMLEnvironment.getDist() == Dist.CLIENT) {
			ClientBootstrap.init(modBus);
		}
		LOGGER.info("MelneVex_Portals {} initialized", container.getModInfo().getVersion());
	}

	private void starting(ServerStartingEvent event) {
		// Runtime dimensions are restored before the crossing service's start hook runs; the
		// restored count is only logged.
		int restored = dimensions.restoreFromCatalog(event.getServer());
		crossings.onServerStarted(event.getServer());
		LOGGER.info("Restored {} runtime portal dimensions", restored);
	}

	private void tick(ServerTickEvent.Post event) {
		// Each tick reads the portal list from saved data, creating the PortalWorldData entry if
		// it is absent, then advances streaming, crossings, interactions and the map in this fixed
		// order.
		streaming.tick(event.getServer(),
				event.getServer().getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals());
		crossings.onServerTick(event);
		interactions.onServerTick(event.getServer());
		worldMap.tick(event.getServer());
	}

	private void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server players are handled; command state is synced to the player before the
		// crossing service sees the login.
		if (event.getEntity() instanceof ServerPlayer player) {
			PortalCommandHooks.syncToPlayer(player);
			crossings.onPlayerLoggedIn(player);
		}
	}

	private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Each per-player service is told of the logout so it can drop that player's state.
			streaming.onPlayerLogout(player);
			crossings.onPlayerLoggedOut(player);
			interactions.onPlayerLogout(player);
			worldMap.logout(player);
		}
	}

	/**
	 * Stopping fires while the server can still look up its levels, so the light bridge gets that
	 * lookup; pending streaming, crossings and interactions are reset here.
	 */
	private void stopping(ServerStoppingEvent event) {
		PortalLightBridge.clear(false, event.getServer()::getLevel);
		streaming.onServerStopping();
		crossings.reset();
		interactions.reset();
	}

	private void stopped(ServerStoppedEvent event) {
		// Dimension bookkeeping, network sessions and map state are cleared only after the server
		// has fully stopped, ready for another server start in the same process.
		dimensions.reset();
		network.clearSessions();
		worldMap.reset();
	}

	/**
	 * Keeps the client-only calls in a class reached only when the dist check passes; it also
	 * installs the diagnostics report source and clears client portal state on logging out.
	 */
	private static final class ClientBootstrap {
		static void init(IEventBus bus) {
			PortalClient.init(bus);
			PortalCommandHooks.installClientDiagnostics(PortalClient::diagnosticsReport);
			NeoForge.EVENT_BUS.addListener(PortalClient::onClientTick);
			NeoForge.EVENT_BUS.addListener(PortalClient::onOpaqueFeatures);
			NeoForge.EVENT_BUS.addListener(PortalClientCommands::register);
			NeoForge.EVENT_BUS.addListener(ClientBootstrap::disconnect);
		}

		static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
			PortalClient.onClientDisconnect();
		}
	}
}
