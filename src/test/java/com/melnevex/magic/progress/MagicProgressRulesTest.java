/*
 * Checks SoftLimit and GrimoireState with fixed numbers. It covers cumulative rank thresholds and
 * how marks cap the rank, a deep school's weight and the pace it leaves others, practice gated by
 * meeting a school and clamped at the mark cap, and the common school taking no marks.
 */
package com.melnevex.magic.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.glyph.School;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules progress rests on: ranks from points, caps from marks, weight and pace. */
class MagicProgressRulesTest {

    @Test
    void ranksFollowTheCumulativeTableUpToTheMarksCap() {
        assertEquals(100.0, SoftLimit.threshold(2));
        assertEquals(12000.0, SoftLimit.threshold(9));
        // step(n) is the gap between two consecutive thresholds, so each threshold is a running
        // sum of steps.
        assertEquals(SoftLimit.threshold(5) - SoftLimit.threshold(4), SoftLimit.step(5));
        // 5000 points reach rank 6, but without Practised the school stops at 3.
        assertEquals(6, SoftLimit.rankByPoints(5000));
        // MET alone caps the rank at 3 though the points reach 6; with no marks there is no rank
        // at all.
        assertEquals(3, SoftLimit.rank(5000, Set.of(Mark.MET)));
        assertEquals(0, SoftLimit.rank(5000, Set.of()));
        assertEquals(SoftLimit.threshold(4), SoftLimit.maxPoints(Set.of(Mark.MET)));
    }

    @Test
    void weightSlowsThePaceOfTheOtherSchools() {
        assertEquals(0, SoftLimit.weightAt(3));
        assertEquals(6, SoftLimit.weightAt(6));
        assertEquals(3.0, SoftLimit.weight(6, true));
        // These cases match breadth / (breadth + weight): 10 / (10 + 10) = 0.5. With rank weight
        // turned off, pace is 1.0 whatever the weight.
        assertEquals(0.5, SoftLimit.pace(10, 10));
        assertEquals(1.0, new SoftLimit.Rules(10, false).pace(10, 50));
        assertEquals(12, SoftLimit.breadth(14));
    }

    @Test
    void practiceNeedsMeetingAndStopsAtTheCap() {
        GrimoireState none = GrimoireState.EMPTY;
        // assertSame requires the very same state back, not an equal copy.
        assertSame(none, none.withPractice(School.FIRE, 500, 10), "an unmet school took practice");

        GrimoireState met = none.withMark(School.FIRE, Mark.MET);
        GrimoireState practised = met.withPractice(School.FIRE, 5000, 10);
        // Without Practised, points stop at rank 4's threshold and the school waits on its mark.
        assertEquals(SoftLimit.threshold(4), practised.points(School.FIRE));
        assertEquals(3, practised.rank(School.FIRE));
        assertTrue(practised.waitingOnMark(School.FIRE));

        GrimoireState marked = practised.withMark(School.FIRE, Mark.PRACTISED);
        // PRACTISED lifts the cap, so the points already clamped at threshold(4) now count as rank
        // 4.
        assertEquals(4, marked.rank(School.FIRE));
        assertFalse(marked.waitingOnMark(School.FIRE));
    }

    @Test
    void aDeepSchoolHalvesTheGainsOfAnother() {
        GrimoireState deep = GrimoireState.EMPTY
                .withMark(School.EARTH, Mark.MET).withMark(School.EARTH, Mark.PRACTISED)
                .withMark(School.EARTH, Mark.ATTUNED)
                .withPoints(School.EARTH, SoftLimit.threshold(7))
                .withMark(School.AIR, Mark.MET);
        // Earth at rank 7 weighs 10; against breadth 10 air keeps half of each gain.
        assertEquals(10.0, deep.weight(School.EARTH));
        // 100 gained at pace 0.5 leaves 50.
        assertEquals(50.0, deep.withPractice(School.AIR, 100, 10).points(School.AIR), 1e-9);
        // Resting earth halves its weight: pace 10 / 15.
        GrimoireState rested = deep.withRested(School.EARTH, true);
        assertEquals(100.0 * 10 / 15, rested.withPractice(School.AIR, 100, 10).points(School.AIR), 1e-9);
    }

    @Test
    void commonGlyphsHaveNoRankAndTakeNoMarks() {
        GrimoireState state = GrimoireState.EMPTY.withMark(School.COMMON, Mark.MET);
        // A MET mark on COMMON is dropped, so met stays false and rank stays 0.
        assertFalse(state.met(School.COMMON));
        assertEquals(0, state.rank(School.COMMON));
    }
}
