/*
 * Checks that weather saved through WeatherSavedData's codec survives a JSON round trip. A field
 * is built from a fixed seed and a constant climate, given a cell and a hold, and stepped. It is
 * then attached with a game time, encoded and parsed back, and its snapshot is compared with the
 * live one. The restored field then steps once beside the original and must match it. A second
 * test expects a malformed cell to parse as an error.
 */
package com.melnevex.environment.weather.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.ClimateSource;
import com.melnevex.environment.weather.model.LocalHours;
import com.melnevex.environment.weather.model.WeatherField;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The saved weather: written and read back, the field is the same to the bit, and steps the same. */
class EnvWeatherSavedDataTest {

    /**
     * Climate whose texels differ only by the x < 700 flag, so both fields read the same climate
     * wherever they are built.
     */
    static final ClimateSource COLD = new ClimateSource() {
        public int width() { return 1536; }
        public int depth() { return 1024; }
        public boolean belts() { return false; }
        public Texel texel(int x, int z) { return new Texel(0.5, x < 700, -6, 2, 0.3, -0.1, 0.1); }
    };

    @Test
    void aSavedFieldLoadsBackExactlyAndStepsTheSame() {
        WeatherField field = WeatherField.create(7L, COLD, LocalHours.fixed(3), 1.5);
        field.spawn(CellKind.SNOW_BAND, 100.125, 900.5, Double.NaN, 0, true);
        field.hold(10, 10, 0, 500);
        for (int i = 0; i < 12; i++) field.step(2.0, 1.5, LocalHours.fixed(3));
        WeatherSavedData data = new WeatherSavedData();
        data.attach(field, 1234L);
        assertTrue(data.isDirty());

        JsonElement json = WeatherSavedData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        WeatherSavedData loaded = WeatherSavedData.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(1234L, loaded.gameTime());
        WeatherField.Snapshot saved = field.snapshot(), back = loaded.loaded();
        assertEquals(saved.cells(), back.cells());
        assertEquals(saved.holds(), back.holds());
        assertArrayEquals(saved.instability(), back.instability());

        WeatherField again = WeatherField.restore(7L, COLD, back, LocalHours.fixed(3));
        // Gives the restored field the same two values the original's step calls carry before
        // either steps again, so one extra step on each can be compared.
        again.rules(2.0, 1.5);
        field.step(2.0, 1.5, LocalHours.fixed(3));
        again.step(2.0, 1.5, LocalHours.fixed(3));
        assertEquals(field.snapshot().cells(), again.snapshot().cells());
    }

    @Test
    void aBrokenCellIsRejected() {
        // A bare three-number array stands for a malformed cell; parse must return an error result
        // rather than a cell.
        JsonElement broken = com.google.gson.JsonParser.parseString("[1, 2, 3]");
        assertTrue(WeatherSavedData.CELL.parse(JsonOps.INSTANCE, broken).isError());
    }
}
