/*
 * Checks the environment and dowsing numbers as plain calculations, without the launcher: a
 * Reading's light zone, pressure round trip and rounding, the unit formatters, the land tolerance
 * bands, and the goggles' cost and radius per level. The last test runs a goggles scan over a fake
 * world of two sections. That world is a lambda mapping section coordinates to hand-built
 * sections, so no level is needed.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.environment.Units;
import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.material.DowsingGogglesScan;
import com.melnevex.core.material.DowsingScan;

import org.junit.jupiter.api.Test;

/** Readings, tolerances and the goggles' numbers and scan. */
class CoreEnvironmentRulesTest {

    @Test
    void readingsRoundAndZone() {
        // Depth 250 falls in TWILIGHT and depth 1500 in MIDNIGHT, and the pressure goes in as kPa
        // and must read back as 2.0 atm.
        Reading r = new Reading(Reading.Medium.WATER, Physics.atmToKpa(2.0), 12.34, 21.0, 250.04, -250, 
                Reading.LightZone.forDepth(250), true, 3.0, 0.0, Reading.Trend.STEADY);
        assertEquals(Reading.LightZone.TWILIGHT, r.zone());
        assertTrue(r.underwater());
        assertEquals(2.0, r.pressureAtm(), 1e-9);
        // rounded() keeps one decimal, so 12.34 becomes 12.3.
        assertEquals(12.3, r.rounded().temperatureC(), 1e-9);
        assertEquals(Reading.LightZone.MIDNIGHT, Reading.LightZone.forDepth(1500));
        assertEquals("+120 m", Units.altitude(120.2));
        // 101.325 kPa is 1013.25 hPa, shown as a whole number.
        assertEquals("1013 hPa", Units.pressure(101.325));
    }

    @Test
    void toleranceBands() {
        Tolerance t = Tolerance.LAND;
        assertTrue(t.comfortAtm().contains(1.0) && !t.comfortAtm().contains(2.5));
        assertTrue(t.temperatureC().contains(15) && !t.temperatureC().contains(70));
    }

    @Test
    void gogglesCostAndReach() {
        // Cost rises by 4 a level, and radius by 8 a level from 16.
        assertEquals(List.of(4, 8, 12), List.of(DowsingGoggles.cost(1), DowsingGoggles.cost(2), DowsingGoggles.cost(3)));
        assertEquals(List.of(16, 24, 32), List.of(DowsingGoggles.radius(1), DowsingGoggles.radius(2), DowsingGoggles.radius(3)));
    }

    @Test
    void gogglesScanOutlinesNearAndHazesFar() {
        // One section at the origin holding ore at (3, 3, 3); another 20 blocks east holding ore at (21, 3, 3).
        DowsingScan.Section near = section(3, 3, 3);
        DowsingScan.Section far = section(5, 3, 3);
        // Only sections with sy and sz both 0 exist: sx 0 gives the near one, sx 1 the far one,
        // and every other lookup gives null.
        DowsingScan.Sections world = (sx, sy, sz) -> sy != 0 || sz != 0 ? null : sx == 0 ? near : sx == 1 ? far : null;
        DowsingGogglesScan.Result result = DowsingGogglesScan.scan(world, 0, 3, 3, 24, 16, -4, 19, 64, 64, 96);
        assertTrue(result.outlines().stream().anyMatch(p -> p.getX() == 3), result.toString());
        // The far ore at x 21 gets no outline, while the next check still asks for some haze and
        // at least one vein.
        assertTrue(result.outlines().stream().noneMatch(p -> p.getX() == 21), result.toString());
        assertTrue(!result.haze().isEmpty() && result.veins() >= 1, result.toString());
        // The nearest find is the outlined near ore at x 3.
        assertEquals(3, result.nearest().getX());
    }

    /**
     * Builds a section that always says it may hold ore and holds exactly one block, at the given
     * coordinates inside it.
     */
    private static DowsingScan.Section section(int x, int y, int z) {
        return new DowsingScan.Section() {
            @Override
            public boolean mayHold() {
                return true;
            }

            @Override
            public boolean holds(int bx, int by, int bz) {
                return bx == x && by == y && bz == z;
            }
        };
    }
}
