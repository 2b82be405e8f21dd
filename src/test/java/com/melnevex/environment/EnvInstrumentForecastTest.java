/*
 * Checks the barometer's forecast against a made-up sky: a shower with thunder over the band 1400
 * < x < 1600 and dry everywhere else. InstrumentForecast.look scans from the reader along the
 * weather's drift and reports how far away rain, thunder and dry air lie.
 * InstrumentForecast.outlook then weighs the sky overhead, the biome's precipitation and that scan
 * to pick an Outlook. The Outlook's key may take the precipitation as a suffix.
 */
package com.melnevex.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.core.environment.LocalWeather;

import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

/** The barometer's forecast: looking upwind along the drift, and what it makes of it. */
class EnvInstrumentForecastTest {

    static LocalWeather.Conditions sky(float rain, float thunder) {
        // Only rain and thunder vary, and rain is also passed in the sixth slot; every other field
        // stays fixed.
        return new LocalWeather.Conditions(rain, thunder, 0.3f, 1, 0, rain, 1.0, 0.0);
    }

    /** A shower 1500 blocks east of the reader, the weather drifting west at one block a tick. */
    static LocalWeather.Conditions showerEast(double x, double z) {
        // The bounds are exclusive, so x = 1500 falls inside the shower and the reader's own x = 0
        // is dry.
        return x > 1400 && x < 1600 ? sky(0.8f, 0.7f) : sky(0, 0);
    }

    @Test
    void lookingUpwindFindsTheShowerAndWhenItArrives() {
        // A drift of (-1, 0) moves the weather west, so the scan looks east and finds both rain
        // and thunder 1500 blocks out; dry is expected one STEP away.
        InstrumentForecast.Ahead ahead = InstrumentForecast.look(EnvInstrumentForecastTest::showerEast, 0, 0, -1, 0);
        assertEquals(1500, ahead.rain());
        assertEquals(1500, ahead.thunder());
        assertEquals(InstrumentForecast.STEP, ahead.dry());
        // With zero drift there is no upwind direction to scan, and the result is the NOTHING
        // constant.
        assertEquals(InstrumentForecast.Ahead.NOTHING, InstrumentForecast.look(EnvInstrumentForecastTest::showerEast, 0, 0, 0, 0));
    }

    @Test
    void theOutlookReadsTheSkyHereAndAhead() {
        var ahead = InstrumentForecast.look(EnvInstrumentForecastTest::showerEast, 0, 0, -1, 0);
        // A wet, thundery sky overhead gives STORM_HERE even though the scan also sees the shower
        // ahead.
        assertEquals(InstrumentForecast.Outlook.STORM_HERE,
                InstrumentForecast.outlook(sky(0.9f, 0.8f), Biome.Precipitation.RAIN, ahead));
        assertEquals(InstrumentForecast.Outlook.RAIN_LATER,
                InstrumentForecast.outlook(sky(0, 0), Biome.Precipitation.RAIN, ahead));
        // The same shower ahead yields DRY when the biome has no precipitation.
        assertEquals(InstrumentForecast.Outlook.DRY,
                InstrumentForecast.outlook(sky(0, 0), Biome.Precipitation.NONE, ahead));
        // RAIN_LATER gains the precipitation as a ".snow" suffix, while STORM_HERE keeps its bare
        // key.
        assertEquals("rain_later.snow", InstrumentForecast.Outlook.RAIN_LATER.key(Biome.Precipitation.SNOW));
        assertEquals("storm_here", InstrumentForecast.Outlook.STORM_HERE.key(Biome.Precipitation.SNOW));
    }
}
