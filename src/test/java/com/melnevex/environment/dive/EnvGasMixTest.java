package com.melnevex.environment.dive;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Breathing gases: the depths each one is good for, and what bounds them. */
class EnvGasMixTest {

    @Test
    void oxygenSetsTheDeepLimitOfNitroxAndHelium() {
        // EAN32 reaches ppO2 1.4 at 4.375 atm: 33.75 m of sea water at 10 m an atm.
        assertEquals(33.75, GasMix.EAN32.modM(GasMix.PPO2_WORKING, 1.0, 10.0), 1e-9);
        // EAN50 is bound by its oxygen (ppO2 1.4 at about 18 m), air and EAN32 by narcosis (30 m END).
        GasMix.Window rich = GasMix.EAN50.seaWindow();
        assertEquals(GasMix.Limit.OXYGEN, rich.limit());
        // 17 m is inside and 19 m beyond the oxygen limit near 18 m.
        assertTrue(rich.contains(0) && rich.contains(17) && !rich.contains(19), rich.toString());
        assertEquals(GasMix.Limit.NARCOSIS, GasMix.AIR.seaWindow().limit());
        assertEquals(GasMix.Limit.NARCOSIS, GasMix.EAN32.seaWindow().limit());
        // The narcosis bound is 30 m END; half a metre of slack.
        assertEquals(30.0, GasMix.AIR.seaWindow().maxM(), 0.5);

        // Heliox 10/90 cannot be breathed at the surface, and is free of narcosis down past 100 m.
        GasMix.Window heliox = GasMix.HELIOX_10_90.seaWindow();
        // 10% oxygen is too little near the surface, so the window starts below 5 m.
        assertTrue(heliox.minM() > 5 && !heliox.contains(0), heliox.toString());
        assertEquals(GasMix.Limit.OXYGEN, heliox.limit());
        assertTrue(heliox.contains(120) && heliox.maxM() <= GasMix.HPNS_DEPTH_M);
    }

    @Test
    void heliumIsLighterAndLessNarcotic() {
        assertTrue(GasMix.TRIMIX_18_45.densityGPerL(5) < GasMix.AIR.densityGPerL(5));
        assertTrue(GasMix.TRIMIX_18_45.endM(5) < GasMix.AIR.endM(5));
        // Pure oxygen leaves no fraction for nitrogen.
        assertEquals(0.0, GasMix.OXYGEN.nitrogen(), 1e-12);
    }
}
