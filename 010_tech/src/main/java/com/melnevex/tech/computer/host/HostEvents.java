/*
 * Forwards server events to the kernel registry: common setup registers four game-bus listeners,
 * each server tick advances the registry unless the tick rate is frozen, and server-level unloads
 * and chunk loads are passed on. Every handler fetches the registry with KernelRegistry.existing
 * and does nothing when that returns null.
 */
package com.melnevex.tech.computer.host;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melnevex_tech")
public final class HostEvents {

    private HostEvents() {}

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // These are game-bus events, while the annotation only subscribes this class for the
        // mod-bus setup event, so they are added here by hand.
        NeoForge.EVENT_BUS.addListener(HostEvents::tick);
        NeoForge.EVENT_BUS.addListener(HostEvents::started);
        NeoForge.EVENT_BUS.addListener(HostEvents::levelUnloaded);
        NeoForge.EVENT_BUS.addListener(HostEvents::chunkLoaded);
    }

    /**
     * The Pre phase runs at the start of each server tick, so the registry steps before the levels
     * do.
     */
    private static void tick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        // a frozen world does not tick its hosts either
        if (!server.tickRateManager().runsNormally()) return;
        KernelRegistry registry = KernelRegistry.existing(server);
        if (registry != null) registry.tick();
    }

    /** Looks the registry up once the server has started. */
    private static void started(ServerStartedEvent event) {
        KernelRegistry.existing(event.getServer());
    }

    private static void levelUnloaded(LevelEvent.Unload event) {
        // Client levels fire the same events; only server levels are forwarded.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        KernelRegistry registry = KernelRegistry.existing(level.getServer());
        if (registry != null) registry.levelGone(level);
    }

    private static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        KernelRegistry registry = KernelRegistry.existing(level.getServer());
        if (registry != null) {
            // Only the chunk's position is passed on.
            registry.chunkLoaded(level, ((LevelChunk) event.getChunk()).getPos());
        }
    }
}
