package com.melnevex.portals.dim.planet;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The planet clock provider: describes each planet level's time from its generator, and mirrors
 * the table of planet clocks to clients through {@link PlanetTimePayload}.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PlanetTime implements LocalTime.Provider {

    @Override
    public @Nullable Planet of(Level level) {
        return level instanceof ServerLevel server
                ? PlanetWorlds.generator(server).map(PlanetTime::describe).orElse(null) : null;
    }

    /**
     * The planet of a generator, anchored at the x of its arrival point.
     */
    public static Planet describe(PlanetChunkGenerator generator) {
        // Index 0 of the arrival point is its x. The clock is anchored there, so the arrival spot
        // always shares the same local time.
        return describe(generator.settings(), generator.model().arrival()[0]);
    }

    /**
     * The planet of the given settings, anchored at {@code arrivalX}.
     */
    static Planet describe(PlanetSettings settings, int arrivalX) {
        return Planet.of(settings.blocksX(), settings.blocksZ(), arrivalX);
    }

    /**
     * One entry per loaded level that has a planet clock.
     */
    public static List<PlanetTimePayload.Entry> table(MinecraftServer server) {
        List<PlanetTimePayload.Entry> table = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            // This goes through LocalTime rather than describe, so any installed provider's clock
            // is listed, not only planet generators.
            Planet planet = LocalTime.planet(level);
            if (planet != null) {
                table.add(PlanetTimePayload.Entry.of(level.dimension(), planet));
            }
        }
        return table;
    }

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // This installs the provider once at common setup. Any LocalTime lookup made before this
        // step does not see planet clocks.
        LocalTime.install(new PlanetTime());
    }

    // ─── Client mirror ─────────────────────────────────────────────────────
    // The full table goes out at login; afterwards only planet levels are sent, one entry at a time.

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Version "1" must match the client's version for the channel to be negotiated. If it does
        // not, send skips the player.
        event.registrar("1").playToClient(PlanetTimePayload.TYPE, PlanetTimePayload.STREAM_CODEC);
    }

    @SubscribeEvent
    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // true marks the complete table sent at login. The client can take this as a
            // replacement for what it held before.
            send(player, new PlanetTimePayload(true, table(player.level().getServer())));
        }
    }

    @SubscribeEvent
    static void arrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            Planet planet = LocalTime.planet(level);
            if (planet != null) {
                // false marks a single-entry update. Levels without a planet send nothing, so the
                // client keeps its earlier entries.
                send(player, new PlanetTimePayload(false,
                        List.of(PlanetTimePayload.Entry.of(level.dimension(), planet))));
            }
        }
    }

    /**
     * A newly loaded planet level is announced to every online player.
     */
    @SubscribeEvent
    static void loaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Planet planet = LocalTime.planet(level);
        if (planet == null) {
            return;
        }
        PlanetTimePayload payload = new PlanetTimePayload(false,
                List.of(PlanetTimePayload.Entry.of(level.dimension(), planet)));
        // Players already online missed this level at login, so each of them is told about it
        // here.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            send(player, payload);
        }
    }

    private static void send(ServerPlayer player, PlanetTimePayload payload) {
        // Only connections that negotiated this payload's channel receive it.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
