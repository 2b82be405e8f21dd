package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.environment.weather.model.LocalHours;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Turns a level's clock into the renderer's "hours since midnight"
 * scale. While {@code advance_time} runs, the hour at a given clock is
 * reconstructed from the day time sampled once and the distance to
 * {@code clockEnd}.
 *
 * <p>With planetary local time the per-position clock offset is added,
 * so the hour varies across the world.
 */
public final class WeatherHours {

    private WeatherHours() {
    }

    public static LocalHours of(ServerLevel level, long clockEnd) {
        long day = level.getDefaultClockTime();
        boolean running = level.getGameRules().get(GameRules.ADVANCE_TIME);
        Planet planet = LocalTime.planet(level);
        if (planet == null || !planet.localTime()) {
            // With time stopped every clock maps to the sampled day time; otherwise a clock 200
            // ticks before clockEnd reads day - 200.
            return (x, clock) -> hour(running ? day - (clockEnd - clock) : day);
        }
        return (x, clock) -> {
            long t = running ? day - (clockEnd - clock) : day;
            return hour(t + planet.offsetTicks(x));
        };
    }

    public static double hour(long clock) {
        // Clock 0 is hour 6, so 18000 ticks gives (18 + 6) % 24 = 0, midnight; floorMod keeps
        // negative clocks in 0..23999.
        return (Math.floorMod(clock, 24_000L) / 1000.0 + 6.0) % 24.0;
    }

    public static double hour(double clock) {
        double t = clock - 24_000.0 * Math.floor(clock / 24_000.0);
        // Subtracting the floor of a tiny negative quotient can round up to exactly 24000, which
        // would read as hour 6 of the next day.
        if (t >= 24_000.0) {
            t = 0.0; // keep the invariant exact at the edge
        }
        return (t / 1000.0 + 6.0) % 24.0;
    }
}
