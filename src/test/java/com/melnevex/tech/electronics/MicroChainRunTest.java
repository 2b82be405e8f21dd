/*
 * Runs MicroChain directly with Chip records holding program text and a size. One test chains a
 * doubler and a summer through two ticks and reads the returned values, a stage's printed message
 * and its fault; the other gives three stages a runaway loop, an out-of-range output and a syntax
 * error and reads each stage's fault.
 */
package com.melnevex.tech.electronics;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Microcontroller chains: stages hand values on in one tick, keep their memory, report faults. */
class MicroChainRunTest {

    @Test
    void stagesHandValuesOnAndKeepMemory() {
        MicroChain chain = new MicroChain();
        var doubler = new MicroChain.Chip("double", "output(1, input(1) * 2)", 256);
        var summer = new MicroChain.Chip("sum", "mem.total = (mem.total or 0) + input(1)\noutput(1, mem.total)\nprint(\"at\", mem.total)", 256);
        // Null entries are empty stages; the summer at index 2 still receives the doubler's value.
        List<MicroChain.Chip> chips = Arrays.asList(doubler, null, summer, null);
        Object[] in = {3.0, null, null, null};
        // Tick 1: 3 doubled is 6, and the summer's total goes from 0 to 6. Tick 2: the total grows
        // to 12, showing mem survives between ticks.
        assertEquals(6.0, chain.tick(chips, in, List::of)[0]);
        assertEquals(12.0, chain.tick(chips, in, List::of)[0]);
        // print joins its arguments with a space, so stage 2's message reads at 12.
        assertEquals("at 12", chain.message(2));
        // A stage with no fault reports an empty string.
        assertEquals("", chain.fault(0));
    }

    @Test
    void faultsAreReportedPerStage() {
        MicroChain chain = new MicroChain();
        var spin = new MicroChain.Chip("spin", "while true { }", 256);
        var bad = new MicroChain.Chip("bad", "output(5, 1)", 256);
        var broken = new MicroChain.Chip("broken", "let = 2", 256);
        chain.tick(Arrays.asList(spin, bad, broken, null), new Object[4], List::of);
        // The endless loop exhausts the 500-instruction budget for one tick.
        assertEquals("ran out of time (500 instructions a tick)", chain.fault(0));
        // Output index 5 is outside values 1 to 4.
        assertTrue(chain.fault(1).contains("values are numbered 1 to 4"), chain.fault(1));
        assertTrue(chain.fault(2).startsWith("broken:1:"), chain.fault(2));
    }
}
