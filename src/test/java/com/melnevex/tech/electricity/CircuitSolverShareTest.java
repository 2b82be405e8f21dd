/*
 * Calls CircuitSolver.solve directly, without a running game, and checks the supply it hands each
 * Demand: the full request when the source is ample, a shared and browned-out current when the
 * second argument caps it, and nothing when the first argument is zero.
 */
package com.melnevex.tech.electricity;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The circuit solver: loads share a source by V = IR, capped by the source and the cable. */
class CircuitSolverShareTest {

    @Test
    void loadsGetWhatTheyAskWhenTheSourceIsAmple() {
        var out = CircuitSolver.solve(12_000, 10_000, 10_000, 0,
                List.of(new CircuitSolver.Demand(2, 12_000, 500), new CircuitSolver.Demand(1, 6_000, 800)));
        // Demand 2 is listed first, yet the result starts with key 1, so results come back ordered
        // by stable key rather than input order.
        assertEquals(1, out.getFirst().stableKey());
        assertEquals(800, out.get(0).supply().milliamps());
        assertEquals(500, out.get(1).supply().milliamps());
        assertEquals(12_000, out.get(0).supply().millivolts());
        assertFalse(out.get(0).supply().brownout());
    }

    @Test
    void aCappedSourceSharesItsCurrentAndBrownsOut() {
        var out = CircuitSolver.solve(12_000, 600, 10_000, 0,
                List.of(new CircuitSolver.Demand(1, 12_000, 1_000), new CircuitSolver.Demand(2, 12_000, 1_000)));
        // Two requests of 1,000 mA against a 600 mA cap: their supplies must sum to exactly 600,
        // however the share is split.
        assertEquals(600, out.stream().mapToInt(d -> d.supply().milliamps()).sum());
        assertTrue(out.get(0).supply().brownout());
        assertTrue(CircuitSolver.solve(0, 600, 10_000, 0, List.of(new CircuitSolver.Demand(1, 12_000, 1_000)))
                .getFirst().supply().milliamps() == 0);
    }
}
