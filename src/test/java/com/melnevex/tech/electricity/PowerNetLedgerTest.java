/*
 * Builds PowerNet models by hand, with no game running, and checks their accounting: a generator
 * with a load advances 200 ticks and its ledger must balance to zero imbalance, while a net with
 * no source does nothing and reports a zero ledger.
 */
package com.melnevex.tech.electricity;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** PowerNet, the exact model of one network: a coal generator feeds a load; the ledger always balances. */
class PowerNetLedgerTest {

    @Test
    void aLitGeneratorFeedsALoadAndTheLedgerBalances() {
        var gen = PowerNet.coalGenerator(1, 0, 1_600, 1_600, 4);
        var load = new PowerNet.Load(2, 12_000, 1_000);
        var net = new PowerNet(new PowerNet.Wiring(10_000, 0), List.of(gen), List.of(), List.of(load), 0);
        // The owner is the generator's first argument, 1.
        assertEquals(1, net.owner());
        // Advancing to tick 200 moves the net's tick to 200 and returns a non-empty list of
        // segments.
        var segments = net.advance(200);
        assertFalse(segments.isEmpty());
        assertEquals(200, net.tick());
        var ledger = net.ledger();
        assertTrue(ledger.generated() > 0, "the burner generated energy");
        assertTrue(ledger.delivered() > 0, "the load was served");
        assertEquals(0, ledger.imbalance(), "generated + unpaid = delivered + stored + loss + overflow");
    }

    @Test
    void aNetWithNoSourceIsIdle() {
        var net = new PowerNet(new PowerNet.Wiring(10_000, 0), List.of(), List.of(),
                List.of(new PowerNet.Load(2, 12_000, 1_000)), 0);
        // With no source the owner is Long.MIN_VALUE and the next delivery is Long.MAX_VALUE, so
        // no delivery is ever due.
        assertEquals(Long.MIN_VALUE, net.owner());
        assertEquals(Long.MAX_VALUE, net.nextDeliveryTick());
        assertTrue(net.advance(100).isEmpty());
        assertEquals(PowerNet.Ledger.ZERO, net.ledger());
    }
}
