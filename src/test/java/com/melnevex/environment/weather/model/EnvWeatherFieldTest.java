/*
 * Builds WeatherFields from seed 42 over a uniform warm, wet climate and tests their behaviour.
 * The steps cover clock and cell motion, freezing, commanded spawning and dissolving, holds that
 * stop new cells forming, the warm start spreading over a wide level, and snapshot and restore
 * giving a field that steps identically. The Seeded helpers are also checked for repeatability and
 * range.
 */
package com.melnevex.environment.weather.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The server weather field: stepping, freezing, commanded cells, holds and the saved round trip. */
class EnvWeatherFieldTest {

    /** A warm, wet, flat planet of 2048 blocks with belts. */
    static final ClimateSource WET = new ClimateSource() {
        public int width() { return 2048; }
        public int depth() { return 2048; }
        public boolean belts() { return true; }
        // Every texel is the same, so any pattern in the field comes from the seed and the cells,
        // not the climate.
        public Texel texel(int x, int z) { return new Texel(0.9, false, 24, 22, 0, 0, 0.3); }
    };

    static WeatherField field() {
        // The fixed seed makes two fields built here start identical, which the restore test
        // relies on.
        return WeatherField.create(42L, WET, LocalHours.fixed(15), 1.0);
    }

    @Test
    void aStepMovesTheClockAndTheCellsAndFreezingStopsIt() {
        WeatherField f = field();
        // The long hold keeps new cells from forming, so only the spawned cell moves; dissolve(0,
        // 0, 0) emptying the field shows radius 0 covers the whole field.
        f.hold(0, 0, 0, 100_000);
        // The fourth number is the cell's life in ticks, as the storm test's life − age = 2000
        // shows.
        Cell cell = f.spawn(CellKind.RAIN_BAND, 100, 100, 0.5, 4000, true);
        long clock = f.state().clock;
        double x = cell.x, z = cell.z;
        int age = cell.age;
        // The expected displacement is velocity × 2.0 × 20; Periodic.delta wraps both sides on the
        // 2048-block level, so a cell crossing the edge still compares correctly.
        f.step(2.0, 1.0, LocalHours.fixed(15));
        assertEquals(clock + WeatherField.STEP, f.state().clock);
        assertEquals(age + WeatherField.STEP, cell.age);
        assertEquals(Periodic.delta(cell.vx * 2.0 * 20, 2048), Periodic.delta(cell.x - x, 2048), 1e-6);
        assertEquals(Periodic.delta(cell.vz * 2.0 * 20, 2048), Periodic.delta(cell.z - z, 2048), 1e-6);
        f.freeze(true);
        f.step(1.0, 1.0, LocalHours.fixed(15));
        // While frozen the clock does not advance, and the tendency at any point reads zero.
        assertEquals(clock + WeatherField.STEP, f.state().clock);
        assertEquals(0.0, f.tendency(500, 500));
    }

    @Test
    void aForcedCellRainsAtOnceForItsTicksAndDissolves() {
        WeatherField f = field();
        f.dissolve(0, 0, 0);
        assertTrue(f.state().cells().isEmpty());
        Cell storm = f.spawn(CellKind.THUNDERSTORM, 300, 300, 0.95, 2000, true);
        assertEquals(2000, storm.life - storm.age);
        assertTrue(f.state().sample(300, 300).thundering(), "a forced storm thunders at once");
        // The shower sits 1000 blocks from the storm, outside the 200-block radius, so the
        // dissolve removes one cell and leaves the shower.
        f.spawn(CellKind.SHOWER, 1300, 300, Double.NaN, 0, true);
        assertEquals(1, f.dissolve(300, 300, 200));
        assertEquals(1, f.state().cells().size());
    }

    @Test
    void moistUnstableAirTriggersCellsUnlessHeld() {
        WeatherField free = field();
        WeatherField held = field();
        free.dissolve(0, 0, 0);
        held.dissolve(0, 0, 0);
        held.hold(0, 0, 0, 1_000_000);
        // Four hundred steps with the second argument at 4.0, where other tests use 1.0, give the
        // free field time to form cells over the wet, warm planet.
        for (int i = 0; i < 400; i++) {
            free.step(1.0, 4.0, LocalHours.fixed(15));
            held.step(1.0, 4.0, LocalHours.fixed(15));
        }
        assertFalse(free.state().cells().isEmpty(), "no weather formed over a wet warm planet");
        assertTrue(held.state().cells().isEmpty(), "weather formed under a hold");
    }

    @Test
    void theWarmStartSpreadsOverAWideLevel() {
        ClimateSource wide = new ClimateSource() {
            public int width() { return 16384; }
            public int depth() { return 16384; }
            public boolean belts() { return true; }
            public Texel texel(int x, int z) { return WET.texel(x, z); }
        };
        WeatherField f = WeatherField.create(42L, wide, LocalHours.fixed(15), 1.0);
        // 4096 to 12288 is the middle half of the 16384-block depth.
        assertTrue(f.state().cells().stream().anyMatch(c -> c.z > 4096 && c.z < 12288),
                "the warm start left the middle of the level empty");
    }

    @Test
    void aSnapshotRestoresTheSameField() {
        WeatherField f = field();
        f.spawn(CellKind.SQUALL, 700, 900, 0.8, 3000, true);
        for (int i = 0; i < 30; i++) {
            f.step(1.5, 1.0, LocalHours.fixed(9));
        }
        WeatherField.Snapshot saved = f.snapshot();
        WeatherField back = WeatherField.restore(42L, WET, saved, LocalHours.fixed(9));
        WeatherField.Snapshot again = back.snapshot();
        assertEquals(saved.clock(), again.clock());
        assertEquals(saved.drift(), again.drift());
        assertEquals(saved.cells(), again.cells());
        assertArrayEquals(saved.moisture(), again.moisture());
        // The rule values are set on the restored field before stepping, so both fields step under
        // the same values.
        back.rules(1.5, 1.0);
        for (int i = 0; i < 5; i++) {
            f.step(1.5, 1.0, LocalHours.fixed(9));
            back.step(1.5, 1.0, LocalHours.fixed(9));
        }
        assertEquals(f.snapshot().cells(), back.snapshot().cells(), "the restored field steps the same way");
        // Sampling one point on both fields compares the weather produced, not just the cell list.
        assertEquals(f.state().sample(700, 900), back.state().sample(700, 900));
    }

    @Test
    void seededNumbersAreRepeatableAndInRange() {
        assertEquals(Seeded.hash(7, 3, 9), Seeded.hash(7, 3, 9));
        // Swapping the arguments must change the hash.
        assertNotEquals(Seeded.hash(7, 3, 9), Seeded.hash(7, 9, 3));
        Seeded.Stream a = new Seeded.Stream(5), b = new Seeded.Stream(5);
        for (int i = 0; i < 1000; i++) {
            double r = a.range(2, 3);
            assertEquals(r, b.range(2, 3));
            // range is half-open: from 2 up to but not including 3.
            assertTrue(r >= 2 && r < 3);
            double n = Seeded.noise(11, i * 0.37, i * 0.11);
            // Noise stays within 0 to 1 inclusive.
            assertTrue(n >= 0 && n <= 1);
        }
        // The noise is continuous: close points give close values.
        assertEquals(Seeded.noise(3, 4.5, 2.5), Seeded.noise(3, 4.5001, 2.5), 1e-3);
    }
}
