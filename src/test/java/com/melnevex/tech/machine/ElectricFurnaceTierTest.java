/*
 * Checks FurnaceTier's per-tier figures: the exact tier-one numbers, then how out-of-range tier
 * numbers clamp and how tier ten compares with tier nine.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.FurnaceTier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The electric furnace's tier rule: one lane per tier, faster and hungrier each step, tier numbers clamped. */
class ElectricFurnaceTierTest {

    @Test
    void tierOneSmeltsOneItemInEightSecondsAtFortyWatts() {
        FurnaceTier t1 = FurnaceTier.of(Tier.T1);
        assertEquals(1, t1.lanes());
        assertEquals(160, t1.ticksPerItem());
        assertEquals(40_000, t1.milliwattsPerLane());
        // 160 ticks at 20 ticks a second is 8 s, and 40,000 mW is 40 W, so one item costs 40 W × 8
        // s = 320 J.
        assertEquals(320.0, t1.joulesPerItem(), 1e-9);
        // 80,000 mJ is 80 J, a quarter of one item's 320 J.
        assertEquals(80_000, t1.capacityMillijoules());
    }

    @Test
    void higherTiersAddLanesAndSpeedAndClampOutOfRange() {
        // 42 clamps down to T10 and -3 clamps up to T1.
        assertEquals(Tier.T10, FurnaceTier.of(42).tier());
        assertEquals(Tier.T1, FurnaceTier.of(-3).tier());
        FurnaceTier t10 = FurnaceTier.TABLE.get(Tier.T10);
        assertEquals(10, t10.lanes());
        assertTrue(t10.ticksPerItem() < FurnaceTier.of(9).ticksPerItem());
        assertEquals(3, t10.stats().size());
    }
}
