/*
 * Pure physics tests on the travel classes, with no launcher. A T1 zip trolley is stepped down a
 * 30° slope to a 60 m end: it never moves back, stops exactly at the end and reaches T1's top
 * speed. On a line half as steep as its minimum grade it stays put, and braking lowers its speed.
 * LiftTrip is stepped over 17.3 m with its speed kept within 0 and 2. LiftPhysics.accel is checked
 * for sign and for a zero band near balance. A balance lift trip is booked in BalanceLedger, and
 * NaturalHead judges water sources against a head height.
 */
package com.melnevex.tech.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.lift.LiftKind;
import com.melnevex.tech.travel.lift.LiftPhysics;
import com.melnevex.tech.travel.lift.LiftTrip;
import com.melnevex.tech.travel.waterlift.BalanceLedger;
import com.melnevex.tech.travel.waterlift.BalancePhysics;
import com.melnevex.tech.travel.waterlift.NaturalHead;
import com.melnevex.tech.travel.zipline.ZipPhysics;
import com.melnevex.tech.travel.zipline.ZipTier;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The travel rules: the zip trolley formula, a lift trip, the balance lift's books and natural head. */
class TravelPhysicsRulesTest {

    @Test
    void zipTrolleyRunsDownToTheEndAndNoFaster() {
        ZipTier t1 = ZipTier.of(Tier.T1);
        // A 30° slope: 0.5 and sqrt(0.75) are its sine and cosine, in the same order as the flat
        // slope built below from a grade.
        ZipPhysics.Slope steep = new ZipPhysics.Slope(0.5, Math.sqrt(0.75));
        double s = 1.5, v = 0, top = 0;
        int ticks = 0;
        // The tick count caps the loop at 10,000 steps, so a trolley that stalls fails the asserts
        // instead of looping forever.
        while (s < 60 && ticks++ < 10_000) {
            // step returns the next position and speed; 60 is the line's end and the last false
            // means the brake is off.
            double[] next = ZipPhysics.step(s, v, 60, steep, t1.friction(), t1.topSpeed(), false);
            assertTrue(next[0] >= s, "the trolley went back up");
            s = next[0];
            v = next[1];
            top = Math.max(top, v);
        }
        assertEquals(60, s, 1e-9);
        // Speed comes back as exactly 0 at the end, so the trolley is stopped there, not carried
        // past it.
        assertEquals(0, v, 0.0);
        // The fastest speed seen equals T1's top speed, so the trolley reaches it and is held
        // there.
        assertEquals(t1.topSpeed(), top, 1e-9);
    }

    @Test
    void zipTrolleyStaysOnALineFlatterThanItsGradeAndBrakes() {
        ZipTier t1 = ZipTier.of(Tier.T1);
        // Half T1's minimum grade; the slope's sine and cosine come from the grade g as
        // g/sqrt(1+g²) and 1/sqrt(1+g²).
        double grade = ZipPhysics.minGrade(t1.friction()) / 2;
        ZipPhysics.Slope flat = new ZipPhysics.Slope(grade / Math.hypot(1, grade), 1 / Math.hypot(1, grade));
        double[] still = ZipPhysics.step(5, 0, 40, flat, t1.friction(), t1.topSpeed(), false);
        // Starting at rest on the flat line, the position stays at exactly 5.
        assertEquals(5, still[0], 0.0);
        ZipPhysics.Slope steep = new ZipPhysics.Slope(0.5, Math.sqrt(0.75));
        double[] free = ZipPhysics.step(5, 6, 40, steep, t1.friction(), t1.topSpeed(), false);
        double[] braked = ZipPhysics.step(5, 6, 40, steep, t1.friction(), t1.topSpeed(), true);
        assertTrue(braked[1] < free[1], "the brake did not slow the trolley");
        // T1's minimum grade reads as 3 percent.
        assertEquals(3.0, ZipTier.of(Tier.T1).minGradePercent(), 1e-9);
    }

    @Test
    void liftTripStopsExactlyAtTheEndWithinItsTopSpeed() {
        double gone = 0, speed = 0;
        int steps = 0;
        while (steps++ < 10_000) {
            // 2.0 is the top speed the asserts below hold the trip to and 17.3 is the trip's
            // length; each call returns distance gone and speed.
            double[] next = LiftTrip.step(gone, speed, 2.0, 1.0, 17.3);
            assertTrue(next[1] <= 2.0 + 1e-12 && next[1] >= 0, "speed " + next[1]);
            assertTrue(next[0] >= gone, "the trip went backwards");
            gone = next[0];
            speed = next[1];
            // Stops once the trip has reached its end and come to rest, leaving the step count for
            // the check below.
            if (gone >= 17.3 && speed == 0) break;
        }
        assertEquals(17.3, gone, 1e-12);
        assertEquals(0, speed, 0.0);
        assertTrue(steps < 500, "the trip took " + steps + " steps");
    }

    @Test
    void aHeavierCarSinksAndFrictionHoldsANearBalance() {
        assertTrue(LiftPhysics.accel(230, 120) > 0);
        assertTrue(LiftPhysics.accel(150, 240) < 0);
        // One kilogram of difference gives exactly zero acceleration, so friction holds a near
        // balance still.
        assertEquals(0.0, LiftPhysics.accel(200, 199), 0.0);
    }

    @Test
    void balanceTripBooksEveryJoule() {
        double rising = LiftKind.BALANCE.kg + 80.0;
        // The rising side carries 80 kg beyond the car's own mass; the water needed for that is
        // 130 litres, making the falling side 50 kg heavier than the rising one.
        double water = BalancePhysics.waterNeeded(LiftKind.BALANCE.kg, rising);
        assertEquals(130.0, water, 1e-9);
        double falling = LiftKind.BALANCE.kg + water;
        BalanceLedger ledger = new BalanceLedger();
        ledger.startTrip();
        double speed = 0, gone = 0, run = 20.0;
        for (int i = 0; i < 100_000; i++) {
            // Each move's distance and speed feed the next step; the loop stops on arrival, or
            // after 100,000 steps at most.
            BalancePhysics.Move move = BalancePhysics.step(speed, gone, run, falling, rising, 3.0);
            assertFalse(move.stalled());
            ledger.add(move, water, LiftKind.BALANCE.kg, rising);
            gone += move.distance();
            speed = move.speed();
            if (move.arrived()) break;
        }
        ledger.endTrip();
        assertEquals(run, gone, 1e-6);
        // The water falls the whole 20 m run, so its energy is water mass times G times run.
        assertEquals(water * BalancePhysics.G * run, ledger.waterJ(), 1e-6);
        // Only the 80 kg beyond the car's own mass counts as raised.
        assertEquals(80.0 * BalancePhysics.G * run, ledger.raisedJ(), 1e-6);
        assertEquals(0.0, ledger.imbalance(), 1e-6);
        assertEquals(0.0, ledger.motionJ(), 1e-6);
        assertTrue(ledger.brakeJ() > 0 && ledger.frictionJ() > 0);
        assertEquals(1, ledger.trips());
    }

    @Test
    void onlyWaterAtTheHeadsHeightIsNatural() {
        // Two pumps judged against a head at 24: the high one alone is natural, but adding the low
        // one makes the verdict unnatural, names it as the low source and counts 2 sources.
        NaturalHead.Source high = new NaturalHead.Source(NaturalHead.Kind.PUMP, new BlockPos(5, 26, 5), 25);
        NaturalHead.Source low = new NaturalHead.Source(NaturalHead.Kind.PUMP, new BlockPos(5, 2, 5), 1);
        assertTrue(NaturalHead.judge(24, List.of(high)).natural());
        NaturalHead.Verdict both = NaturalHead.judge(24, List.of(high, low));
        assertFalse(both.natural());
        assertEquals(low, both.low());
        assertEquals(2, both.sources());
        // With no sources nothing is natural and no low source is named.
        NaturalHead.Verdict none = NaturalHead.judge(24, List.of());
        assertFalse(none.natural());
        assertNull(none.low());
    }
}
