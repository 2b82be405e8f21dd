/*
 * Checks board designs without a running game: BoardCircuit.evaluate drives the example inverter
 * with its input off and on, GateVerification.verify reads truth tables from the example inverter
 * and NAND and rejects the divider, and a NAND design survives encode and decode.
 */
package com.melnevex.tech.electronics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Board design: the circuit simulation, gate verification and the design's text form. */
class BoardCircuitGateTest {

    @Test
    void inverterBoardInvertsItsInput() {
        BoardDesign inverter = GateVerification.exampleInverter();
        int mv = BoardAnalysis.SUPPLY_MV;
        // The third argument is the input voltage: 0 mV makes the output active, the supply
        // voltage makes it inactive.
        assertTrue(BoardCircuit.evaluate(inverter, mv, 0, new int[0]).state().outputActive());
        assertFalse(BoardCircuit.evaluate(inverter, mv, mv, new int[0]).state().outputActive());
        assertEquals(1, inverter.usedInputCount());
    }

    @Test
    void verificationReadsTheTruthTable() {
        GateVerification.Report not = GateVerification.verify(GateVerification.exampleInverter(), 1);
        assertTrue(not.passed(), not.message());
        // Bit i holds the output for input pattern i: the inverter is on only for pattern 0,
        // giving 0b01.
        assertEquals(0b01, not.gate().truthTable());
        GateVerification.Report nand = GateVerification.verify(GateVerification.exampleNand(), 2);
        assertTrue(nand.passed(), nand.message());
        // For NAND, patterns 0 to 2 give 1 and pattern 3, both inputs on, gives 0, so 0b0111.
        assertEquals(0b0111, nand.gate().truthTable());
        assertFalse(GateVerification.verify(BoardDesign.exampleDivider(), 1).passed());
    }

    @Test
    void designSurvivesItsTextForm() {
        BoardDesign nand = GateVerification.exampleNand();
        assertTrue(nand.topologyEquals(BoardDesign.decode(nand.encode())));
        // A Link equals one with its ends swapped, so link order does not matter.
        assertEquals(new Link(SocketRef.terminal("power"), SocketRef.named("g1", "a")),
                new Link(SocketRef.named("g1", "a"), SocketRef.terminal("power")));
    }
}
