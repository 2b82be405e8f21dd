/*
 * Walks one player through the server's ledger. microcontroller_1k is locked and refused while
 * digital_logic is undone, and digital_logic starts and becomes active. Work finishes it only once
 * both its points and its minimum ticks are met. Afterwards the chips research is available, and
 * ResearchLedger.of returns the same ledger for the same server.
 */
package com.melnevex.tech.research;

import java.util.UUID;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The research ledger from the launcher's start: research lands only with its points, its time and its prerequisites. */
class ResearchLedgerLaunchTest {

    @Test
    void researchNeedsPrerequisitesPointsAndTime() {
        Launcher launcher = Launcher.start(false);
        ResearchLedger ledger = ResearchLedger.of(launcher.server());
        UUID player = launcher.player().getUUID();
        Research logic = Research.byId("digital_logic");
        Research chips = Research.byId("microcontroller_1k");

        assertEquals("locked", ledger.state(player, chips));
        // start answers with a reason string when refused and null when it starts.
        assertEquals("needs digital_logic first", ledger.start(player, chips, 0));
        assertNull(ledger.start(player, logic, 0));
        assertEquals("active", ledger.state(player, logic));

        // Points alone don't finish a research: twice the points with one tick short of minTicks
        // gives null, and the next call that reaches minTicks returns the research.
        assertNull(ledger.addWork(player, logic.points() * 2, logic.minTicks() - 1), "all points, but too soon");
        assertEquals(logic, ledger.addWork(player, 1, logic.minTicks()));
        assertTrue(ledger.done(player, "digital_logic"));
        assertEquals("available", ledger.state(player, chips));
        assertSame(ledger, ResearchLedger.of(launcher.server()), "one ledger per server");
    }
}
