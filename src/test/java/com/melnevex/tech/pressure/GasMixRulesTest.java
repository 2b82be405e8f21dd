package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The breathing band of a mix: hypoxic floor, then the oxygen, narcosis and density limits. */
class GasMixRulesTest {

    @Test
    void airIsBreathableFromTheSurfaceToItsNarcosisLimit() {
        assertEquals(0.0, GasMix.minDepthM(GasMix.Gas.AIR), 0.0);
        // END 30 m on air is 30 m.
        assertEquals(30.0, GasMix.maxDepthM(GasMix.Gas.AIR), 1e-9);
        assertEquals("air", GasMix.name(GasMix.Gas.AIR));
    }

    @Test
    void oxygenIsShallowAndHypoxicMixesStartDeep() {
        // ppO2 1.4 on pure oxygen: 0.4 atm over the surface, 4.024 m.
        assertEquals(0.4 * GasMix.METRES_PER_ATM, GasMix.maxDepthM(GasMix.Gas.OXYGEN), 1e-9);
        GasMix.Gas trimix = new GasMix.Gas(0.10, 0.70);
        // 0.6 atm over the surface is 1.6 atm in all, where 10% oxygen gives 0.16 atm.
        assertEquals(0.6 * GasMix.METRES_PER_ATM, GasMix.minDepthM(trimix), 1e-9);
        assertTrue(GasMix.maxDepthM(trimix) > 90, "trimix 10/70 ends at " + GasMix.maxDepthM(trimix));
        assertEquals("trimix 10/70", GasMix.name(trimix));
        // With no helium the name is EAN and the oxygen percent.
        assertEquals("EAN32", GasMix.name(new GasMix.Gas(0.32, 0)));
    }

    @Test
    void sharesNeverPassOne() {
        // 0.8 oxygen and 0.5 helium ask for 1.3; helium is cut to the 0.2 left and nitrogen gets
        // none.
        GasMix.Gas gas = new GasMix.Gas(0.8, 0.5);
        assertEquals(0.2, gas.helium(), 1e-12);
        assertEquals(0.0, gas.nitrogen(), 1e-12);
    }
}
