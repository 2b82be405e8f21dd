/*
 * Checks that WeatherCommands.compass names a direction vector with +x east and +z south, and that
 * time formats ticks as minutes and seconds.
 */
package com.melnevex.environment.weather.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** How the weather commands name directions and durations. */
class EnvWeatherCommandsTest {

    @Test
    void compassPointsFollowTheWorldAxes() {
        // +x is east, +z is south and -z is north; the zero vector has no direction and reads "-".
        assertEquals("E", WeatherCommands.compass(1, 0));
        assertEquals("S", WeatherCommands.compass(0, 1));
        assertEquals("N", WeatherCommands.compass(0, -1));
        assertEquals("NW", WeatherCommands.compass(-1, -1));
        assertEquals("-", WeatherCommands.compass(0, 0));
    }

    @Test
    void ticksReadAsMinutesAndSeconds() {
        // 1250 ticks at 20 a second is 62.5 s, truncated to 1:02; CLEAR_HOLD reads as five
        // minutes, and negative ticks clamp to 0:00.
        assertEquals("1:02", WeatherCommands.time(1250));
        assertEquals("5:00", WeatherCommands.time(WeatherCommands.CLEAR_HOLD));
        assertEquals("0:00", WeatherCommands.time(-40));
    }
}
