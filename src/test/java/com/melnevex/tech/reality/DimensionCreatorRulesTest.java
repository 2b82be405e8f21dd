/*
 * Exercises DimensionCreatorRules on its own: size to bracket, name folding and truncation, index
 * picking from TERRAINS, number parsing, charge time, and the DeviceException thrown for bad
 * choices and numbers.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The creator's rules: size brackets, name folding, picking from lists and charge time. */
class DimensionCreatorRulesTest {

    @Test
    void bracketsNamesAndChargeTime() {
        assertEquals(0, DimensionCreatorRules.tier(0));
        assertEquals(3, DimensionCreatorRules.tier(20));
        // Padding and "!" are dropped, letters go lower case, and the space and dash become
        // underscores.
        assertEquals("a_b_c1", DimensionCreatorRules.name(" A b-c1! "));
        // A 40-character name is cut to 24.
        assertEquals(24, DimensionCreatorRules.name("x".repeat(40)).length());
        assertEquals("mountains", DimensionCreatorRules.at(DimensionCreatorRules.TERRAINS, 2));
        // An index of 99, past the list's length, still yields "islands".
        assertEquals("islands", DimensionCreatorRules.at(DimensionCreatorRules.TERRAINS, 99));
        assertEquals(4, DimensionCreatorRules.number("4"));
        assertEquals(2.0, DimensionCreatorRules.seconds(2, 20_000), 1e-9);
        // With zero power the charge time is the -1 marker rather than a division by zero.
        assertEquals(-1, DimensionCreatorRules.seconds(2, 0), 1e-9);
    }

    @Test
    void unknownChoicesAreRefused() {
        assertThrows(DeviceException.class, () -> DimensionCreatorRules.pick(DimensionCreatorRules.CLIMATES, "lava", "climate"));
        assertThrows(DeviceException.class, () -> DimensionCreatorRules.number("many"));
    }
}
