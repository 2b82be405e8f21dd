package com.melnevex.environment.weather.net;

import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps clients' weather mirrors in step: a hello when a player arrives in a dimension, and a frame
 * whenever the field stepped, was edited by a command, or its rules changed.
 */
public final class WeatherSync {
    /** What each planet last sent: its clock, a digest of its cells and holds, and of its systems. */
    private record Sent(long clock, long cells, long systems) {}

    /**
     * The map is weak, so once a planet is no longer referenced elsewhere its entry drops out and
     * needs no removal on detach.
     */
    private static final Map<PlanetWeather, Sent> SENT = new WeakHashMap<>();

    private WeatherSync() {}

    /** Tells one player which weather their dimension has, and sends the whole field if local. */
    public static void hello(ServerPlayer player) {
        // A player who is not in a ServerLevel is sent nothing.
        if (!(player.level() instanceof ServerLevel level)) return;
        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) {
            send(player, new WeatherPayloads.Hello(null));
            return;
        }
        send(player, new WeatherPayloads.Hello(planet.state().winds));
        // A newly arrived client has no systems yet, so its first frame always carries them.
        send(player, frame(planet, true));
    }

    /** A hello to every player in a dimension, after its weather was attached or detached. */
    public static void helloAll(ServerLevel level) {
        // Iterating a copy lets the player list change while the hellos are sent.
        for (ServerPlayer player : List.copyOf(level.players())) {
            hello(player);
        }
    }

    /** Sends a frame to the dimension's players when anything they mirror changed. */
    public static void tick(PlanetWeather planet) {
        WeatherState state = planet.state();
        Sent last = SENT.get(planet);
        long cells = cellDigest(state);
        long systems = systemDigest(state);
        // A planet that has never sent a frame always sends one.
        boolean changed = last == null || last.clock != state.clock || last.cells != cells
                || last.systems != systems || planet.rulesChanged();
        if (!changed) return;
        // Systems go only on the first frame or when their digest moved. Otherwise null keeps what
        // clients hold.
        WeatherPayloads.Frame frame = frame(planet, last == null || last.systems != systems);
        for (ServerPlayer player : List.copyOf(planet.level().players())) {
            send(player, frame);
        }
        // The rules flag clears and the digests are recorded only after the frame went out.
        planet.rulesSent();
        SENT.put(planet, new Sent(state.clock, cells, systems));
    }

    static WeatherPayloads.Frame frame(PlanetWeather planet, boolean withSystems) {
        WeatherState s = planet.state();
        List<CellData> cells = new ArrayList<>(s.cells().size());
        for (Cell cell : s.cells()) {
            cells.add(CellData.of(cell));
        }
        return new WeatherPayloads.Frame(s.clock, s.drift, s.speed, s.frontal, s.frozen,
                withSystems ? List.copyOf(s.systems()) : null, cells, List.copyOf(s.holds()));
    }

    /** A digest of what a command can change outside a step: which cells, their size and strength, the holds. */
    private static long cellDigest(WeatherState s) {
        // Positions are left out because a step advances the clock, and that alone already
        // triggers a frame.
        long h = 1;
        for (Cell c : s.cells()) {
            h = h * 31 + c.id;
            h = h * 31 + Float.floatToIntBits(c.radius);
            h = h * 31 + Float.floatToIntBits(c.aspect);
            h = h * 31 + Float.floatToIntBits(c.peak);
            h = h * 31 + Float.floatToIntBits(c.thunder);
            h = h * 31 + c.life;
        }
        return h * 31 + s.holds().hashCode();
    }

    private static long systemDigest(WeatherState s) {
        // Only slot and birth count here. Edits to a system's other fields that keep both do not
        // resend the systems.
        long h = 1;
        for (WeatherSystem sys : s.systems()) {
            h = h * 31 + sys.slot();
            h = h * 31 + sys.birth();
        }
        return h;
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
