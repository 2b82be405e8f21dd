/*
 * Drives FormingCycle.advance by hand for a three-tick cycle, feeding each returned Step back in
 * as the next call's progress and fuel, and checks hasOutputRoom against a 64-item limit.
 */
package com.melnevex.tech.machine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The former's cycle: fuel burns only while it can process; a full cycle completes and restarts. */
class FormingCycleRulesTest {

    @Test
    void cycleCompletesAfterItsTicksAndBurnsOneFuelTickEach() {
        int progress = 0, fuel = 10, done = 0;
        for (int t = 0; t < 6; t++) {
            // Six ticks on a three-tick cycle complete twice and leave progress at 0, and 10 − 6 =
            // 4 fuel ticks remain.
            FormingCycle.Step s = FormingCycle.advance(progress, 3, fuel, true);
            progress = s.progress();
            fuel = s.fuelRemaining();
            if (s.completed()) done++;
        }
        assertEquals(2, done);
        assertEquals(0, progress);
        assertEquals(4, fuel);
    }

    @Test
    void blockedOrUnfuelledFormerHoldsItsState() {
        // With the processing flag false, progress 2 and fuel 5 come back unchanged.
        assertEquals(new FormingCycle.Step(2, 5, false), FormingCycle.advance(2, 3, 5, false));
        // With no fuel, progress holds at 2 even though processing is allowed.
        assertEquals(new FormingCycle.Step(2, 0, false), FormingCycle.advance(2, 3, 0, true));
        assertTrue(FormingCycle.hasOutputRoom(0, 3, 64, false));
        // With the flag true, 61 + 3 = 64 just fits the 64 limit, while 62 + 3 = 65 does not.
        assertTrue(FormingCycle.hasOutputRoom(61, 3, 64, true));
        assertFalse(FormingCycle.hasOutputRoom(62, 3, 64, true));
        // With the last argument false, an output holding 1 has no room, while the empty output of
        // the first case does.
        assertFalse(FormingCycle.hasOutputRoom(1, 1, 64, false));
    }
}
