/*
 * Checks the core's pure rule helpers against hand-worked numbers, with no game running: condition
 * stage timing and stacking, the day clock and planet offsets, tiers, summon caps and dawn,
 * illness spread, the nerve meter, standings, weather instruments and resistance. The only shared
 * piece is the at helper, which builds conditions whose end tick is their start plus their length.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.bond.Standing;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.SummonRules;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionRules;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.illness.IllnessMath;
import com.melnevex.core.nerve.NerveMath;
import com.melnevex.core.tier.Tier;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.Planet;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The pure rules the core's jobs rest on. */
class CoreRulesTest {
    private static final Identifier KIND = Identifier.fromNamespaceAndPath("melnevex_core", "test_kind");

    /**
     * Builds a bane with an unknown origin that starts at now and ends at now plus ticks, so
     * at(10, 300, 1) ends at 310.
     */
    private static Condition at(long now, int ticks, int stage) {
        return Condition.of(KIND, Polarity.BANE, Origin.unknown(now), now, ticks).withStage(stage);
    }

    @Test
    void stageClockClimbsAndStops() {
        // Only the last argument differs between the first two checks. At 99 the result stays at
        // the first argument, 1, and however late it is, it stops at the fourth, 3. nextStageAt
        // gives -1 once the stage already equals that cap.
        assertEquals(1, ConditionRules.stageAt(1, 0, 100, 3, 99));
        assertEquals(3, ConditionRules.stageAt(1, 0, 100, 3, 10_000));
        assertEquals(2, ConditionRules.stageAt(2, 0, 100, 3, 50));
        assertEquals(200L, ConditionRules.nextStageAt(0, 100, 3, 2));
        assertEquals(-1L, ConditionRules.nextStageAt(0, 100, 3, 3));
    }

    @Test
    void stackingRules() {
        Condition old = at(0, 200, 1);
        // old ends at 200. A REFRESH by a shorter newcomer ending at 110 leaves old as it was, and
        // one ending at 310 replaces the end. EXTEND adds the newcomer's 300 ticks to 200, and
        // ADD_STAGE lifts stage 2 to 3.
        assertEquals(old, ConditionRules.merge(old, at(10, 100, 1), ConditionKind.Stacking.REFRESH, 3, 10));
        assertEquals(310L, ConditionRules.merge(old, at(10, 300, 1), ConditionKind.Stacking.REFRESH, 3, 10).endsAt());
        assertEquals(500L, ConditionRules.merge(old, at(10, 300, 1), ConditionKind.Stacking.EXTEND, 3, 10).endsAt());
        assertEquals(3, ConditionRules.merge(at(0, 200, 2), at(10, 200, 2), ConditionKind.Stacking.ADD_STAGE, 3, 10).stage());
        Condition fresh = at(300, 50, 1);
        // At tick 300 old has run out, so merge hands back the newcomer itself, not an equal copy.
        assertSame(fresh, ConditionRules.merge(old, fresh, ConditionKind.Stacking.REFRESH, 3, 300));
        assertTrue(old.expired(200) && !old.expired(199));
    }

    @Test
    void clockAndPlanetTime() {
        // Tick 0 reads 06:00 and 18,000 ticks later it is midnight, so a thousand ticks make an
        // hour. Day numbers start at 1, and dawn falls at each multiple of 24,000, one tick after
        // 23,999.
        assertEquals("06:00", DayClock.hhmm(0));
        assertEquals("00:00", DayClock.hhmm(18_000));
        assertEquals(2L, DayClock.day(24_000));
        assertTrue(DayClock.beforeDawn(23_999) && !DayClock.beforeDawn(6_000));
        assertEquals(1L, DayClock.ticksToDawn(23_999));
        Planet planet = Planet.of(4800, 2400, 100);
        // Both values fit 4,800 blocks spanning a 24,000-tick day: 4,800 / 24 hours = 200 blocks
        // an hour, and a point 2,400 blocks (half of 4,800) past the third argument is half a day,
        // 12,000 ticks, ahead.
        assertEquals(12_000.0, planet.offsetTicks(100 + 2400), 1e-9);
        assertEquals(200.0, planet.blocksPerHour(), 1e-9);
    }

    @Test
    void tiersByNumber() {
        assertEquals(Tier.T3, Tier.of(3).orElseThrow());
        assertTrue(Tier.of(11).isEmpty());
        assertEquals(Tier.T10, Tier.clamp(99));
        assertEquals(Tier.T1, Tier.clamp(-4));
    }

    @Test
    void summonCapsAndDawn() {
        assertEquals(Summon.Refusal.CASTER_FULL, SummonRules.caps(3, 3, 9, 9));
        assertEquals(Summon.Refusal.AREA_FULL, SummonRules.caps(1, 3, 9, 9));
        assertNull(SummonRules.caps(1, 3, 2, 9));
        // The time to dawn goes from 10 at tick 23,990 to 23,995 at tick 24,005, and that jump
        // upward counts as dawn passed, while a -1 before it does not.
        assertTrue(SummonRules.passedDawn(DayClock.ticksToDawn(23_990), DayClock.ticksToDawn(24_005)));
        assertFalse(SummonRules.passedDawn(-1, 5));
    }

    @Test
    void illnessSpreadAndIncubation() {
        assertEquals(0.25, IllnessMath.chanceAt(0.5, 2, 4), 1e-9);
        assertEquals(0.0, IllnessMath.chanceAt(0.5, 6, 4), 1e-9);
        assertEquals(600, IllnessMath.incubation(400, 1200, 0.25));
        // Tending an illness with less than forty ticks left leaves its end where it was.
        assertEquals(1030, IllnessMath.tendEnd(1030, 1000, 100));
    }

    @Test
    void nerveMeterAndStanding() {
        assertEquals(30, NerveMath.points(29.5f, 100f));
        assertEquals(0f, NerveMath.step(1f, -120f, 60f, 0f, 100f), 1e-6);
        assertTrue(Standing.TRUSTED.atLeast(Standing.ALLIED));
        assertEquals(Standing.STRANGER, Standing.min(Standing.SELF, Standing.STRANGER));
    }

    @Test
    void instrumentsReadTheWind() {
        assertEquals(WeatherInstruments.Tendency.FALLING_QUICKLY, WeatherInstruments.Tendency.of(-4.0));
        assertEquals(WeatherInstruments.Tendency.STEADY, WeatherInstruments.Tendency.of(0.05));
        // A wind blowing toward +x (east) comes from the west.
        var wind = WeatherInstruments.Wind.of(new LocalWeather.Conditions(0, 0, 0.5f, 1, 0, 0, 1, 0), true);
        assertEquals("W", WeatherInstruments.compass(wind.from()));
        assertEquals("N", WeatherInstruments.compass(wind.low()));
        assertTrue(WeatherInstruments.Wind.of(LocalWeather.Conditions.FAIR, true).calm());
    }

    @Test
    void resistanceScalesAndBlocks() {
        assertEquals(com.melnevex.core.resist.ResistMath.Outcome.IMMUNE, com.melnevex.core.resist.ResistMath.outcome(62, 60));
        assertEquals(com.melnevex.core.resist.ResistMath.Outcome.RESISTED, com.melnevex.core.resist.ResistMath.outcome(40, 70));
        assertEquals(com.melnevex.core.resist.ResistMath.Outcome.WORSENED, com.melnevex.core.resist.ResistMath.outcome(-20, 70));
        assertEquals(0.25, com.melnevex.core.resist.ResistMath.factor(90), 1e-9);
    }
}
