/*
 * Steps a Body through fixed Inputs under a Mode and checks the conditions in the last Assessment:
 * hypoxia and mountain sickness at altitude, narcosis on deep air but not on heliox, oxygen
 * toxicity on deep pure oxygen, and hypothermia in cold water. Each case uses a new Body, since
 * step accumulates state across calls.
 */
package com.melnevex.environment.body;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The body's conditions from what it breathes and where it is. */
class EnvBodyTest {

    /** Steps a fresh body through the same inputs, returning the last assessment. */
    static Assessment run(Body body, Inputs in, Mode mode, int steps, double seconds) {
        // Stays null if steps is zero.
        Assessment a = null;
        for (int i = 0; i < steps; i++) a = body.step(in, mode, seconds);
        return a;
    }

    /** Breathing air at a depth: pressure from the water column, no wind, in water. */
    static Inputs atDepth(double atm, double oxygen, double helium) {
        // -(atm - 1) * 10.06 puts the diver below the surface at 10.06 m per atm, so 6 atm gives
        // -50.3 and 3 atm gives -20.12; the other inputs are held fixed.
        return new Inputs(true, atm, oxygen, helium, 1, 10.06, -(atm - 1) * 10.06, true, 20, 20, 0, true, 0, 50,
                Physiology.Activity.REST, 0, 0, 1);
    }

    @Test
    void highAltitudeBringsHypoxiaThenMountainSickness() {
        // 40 steps of 20 s make the 800 s named in the failure message.
        Assessment a = run(new Body(), Inputs.calm().atAltitude(5500, 0), Mode.FORGIVING, 40, 20);
        assertTrue(a.hypoxia().present(), "no hypoxia at 5500 m");
        assertTrue(a.mountainSickness().atLeast(1), "no mountain sickness after 800 s at 5500 m");
        Assessment sea = run(new Body(), Inputs.calm(), Mode.FORGIVING, 40, 20);
        assertFalse(sea.hypoxia().present() || sea.mountainSickness().present());
    }

    @Test
    void deepAirIsNarcoticAndHelioxIsNot() {
        // 60 s at 6 atm; the heliox mix has helium in place of nitrogen.
        assertTrue(run(new Body(), atDepth(6, 0.2095, 0), Mode.REALISTIC, 12, 5).narcosis().present());
        assertFalse(run(new Body(), atDepth(6, 0.10, 0.90), Mode.REALISTIC, 12, 5).narcosis().present());
    }

    @Test
    void pureOxygenDeepIsToxic() {
        // 600 s at 3 atm of pure oxygen, so the oxygen partial pressure is 3 atm.
        Assessment a = run(new Body(), atDepth(3, 1.0, 0), Mode.REALISTIC, 60, 10);
        assertTrue(a.cnsPct() > 0 && a.oxygenToxicity().present(), "cns " + a.cnsPct());
    }

    @Test
    void coldWaterCoolsTheCoreIntoHypothermia() {
        Inputs cold = Inputs.calm().inWater(4);
        Body body = new Body();
        // 400 steps of 10 s make 4000 s in 4 °C water.
        Assessment a = run(body, cold, Mode.REALISTIC, 400, 10);
        assertTrue(a.coreC() < Physiology.HYPOTHERMIA_I_C, "core " + a.coreC());
        assertTrue(a.hypothermia().present());
        Assessment warm = run(new Body(), Inputs.calm().inWater(Physiology.THERMONEUTRAL_WATER_C), Mode.REALISTIC, 400, 10);
        assertFalse(warm.hypothermia().atLeast(1), "hypothermia in thermoneutral water");
    }
}
