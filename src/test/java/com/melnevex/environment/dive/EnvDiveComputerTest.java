/*
 * Equilibrates Tissues at 1 atm, optionally loads them with an hour at depth, and asks
 * DiveComputer.plan for the no-stop time, ceiling, stop depth and time to surface. It also checks
 * how stopM rounds a ceiling to a stop depth.
 */
package com.melnevex.environment.dive;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

import org.junit.jupiter.api.Test;

/** The dive computer: no-stop time, ceilings and stops from the tissue loading. */
class EnvDiveComputerTest {

    /**
     * The nitrogen fraction of air, 1 − 0.2095.
     */
    static final double AIR_N2 = 0.7905;

    @Test
    void noStopTimeShrinksWithDepthAndALongDeepDiveNeedsAStop() {
        Tissues fresh = new Tissues();
        fresh.equilibrate(1.0);
        // The arguments after the depth are 1.0 atm at the surface, 10.0 m per atm, the nitrogen
        // fraction and zero helium.
        DiveComputer.Plan at20 = DiveComputer.plan(fresh, Mode.REALISTIC, 20, 1.0, 10.0, AIR_N2, 0);
        DiveComputer.Plan at40 = DiveComputer.plan(fresh, Mode.REALISTIC, 40, 1.0, 10.0, AIR_N2, 0);
        assertEquals(0, at20.stopM());
        assertTrue(at20.noStopS() > at40.noStopS() && at40.noStopS() > 0, at20 + " / " + at40);

        Tissues loaded = new Tissues();
        loaded.equilibrate(1.0);
        // 3600 s at 5 atm, which is 40 m at 10 m per atm, loads the tissues enough to need a stop.
        loaded.breathe(3600, 5.0, AIR_N2, 0, Mode.REALISTIC.offFactor());
        DiveComputer.Plan deep = DiveComputer.plan(loaded, Mode.REALISTIC, 40, 1.0, 10.0, AIR_N2, 0);
        assertTrue(deep.ceilingM() > 0 && deep.stopM() >= DiveComputer.STOP_STEP_M, deep.toString());
        assertEquals(0, deep.noStopS());
        // 40 / ASCENT_MPS is the straight ascent from 40 m, so a longer time to surface shows the
        // stops were counted.
        assertTrue(deep.toSurfaceS() > 40 / DiveComputer.ASCENT_MPS, "the stops add to the ascent");
    }

    @Test
    void aFreshDiverAtFortyMetresHasMinutesBeforeAStop() {
        Tissues fresh = new Tissues();
        fresh.equilibrate(1.0);
        DiveComputer.Plan at40 = DiveComputer.plan(fresh, Mode.REALISTIC, 40, 1.0, 10.0, AIR_N2, 0);
        assertTrue(at40.noStopS() > 10 * 60, at40.toString());
    }

    @Test
    void stopsRoundDeeperToTheThreeMetreStep() {
        // stopM rounds up to a multiple of three: 0.4 becomes 3, 3.01 becomes 6, exactly 6 stays
        // 6, and 0 needs no stop.
        assertEquals(0, DiveComputer.stopM(0));
        assertEquals(3, DiveComputer.stopM(0.4));
        assertEquals(6, DiveComputer.stopM(3.01));
        assertEquals(6, DiveComputer.stopM(6));
    }
}
