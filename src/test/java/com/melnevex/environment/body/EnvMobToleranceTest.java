/*
 * Checks how MobTolerance judges a cow-like Tolerance against fixed air readings, showing the
 * order in which its limits win, and checks inside against the comfort band.
 */
package com.melnevex.environment.body;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;

import org.junit.jupiter.api.Test;

/** How a mob takes a place: temperature first, then pressure, then its comfort band. */
class EnvMobToleranceTest {

    /**
     * The tests trace the ranges: 0.5–3.0 atm is survivable, 0.8–1.5 atm is comfortable and -20 to
     * 40 °C is the temperature span, so 0.6 atm is STRAINED, 0.3 is THIN and 4.0 is CRUSHED.
     */
    static final Tolerance COW = new Tolerance(Tolerance.Breathes.AIR, new Tolerance.Range(0.5, 3.0),
            new Tolerance.Range(0.8, 1.5), new Tolerance.Range(-20, 40));

    static Reading at(double atm, double c) {
        // atm × 101.325 gives kPa; atm × 21.2 gives the oxygen partial pressure in kPa for about
        // 21 % oxygen.
        return new Reading(Reading.Medium.AIR, atm * 101.325, c, atm * 21.2, 0, 0, Reading.LightZone.SUNLIT, false, 0, 0,
                Reading.Trend.STEADY);
    }

    @Test
    void theVerdictFollowsItsOrder() {
        assertEquals(MobTolerance.Verdict.AT_EASE, MobTolerance.verdict(COW, at(1.0, 15)));
        assertEquals(MobTolerance.Verdict.STRAINED, MobTolerance.verdict(COW, at(0.6, 15)));
        assertEquals(MobTolerance.Verdict.THIN, MobTolerance.verdict(COW, at(0.3, 15)));
        assertEquals(MobTolerance.Verdict.CRUSHED, MobTolerance.verdict(COW, at(4.0, 15)));
        // Cold wins over crushing.
        assertEquals(MobTolerance.Verdict.COLD, MobTolerance.verdict(COW, at(4.0, -30)));
        // 45 °C exceeds the 40 °C top at a comfortable 1 atm.
        assertEquals(MobTolerance.Verdict.HOT, MobTolerance.verdict(COW, at(1.0, 45)));
        // 0.9–1.1 atm and 0–30 °C lie inside the comfort ranges; 0.7 atm is below the 0.8 floor.
        assertTrue(MobTolerance.inside(COW, 0.9, 1.1, 0, 30));
        assertFalse(MobTolerance.inside(COW, 0.7, 1.1, 0, 30));
    }
}
