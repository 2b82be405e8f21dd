/*
 * Unit tests, run without a launch, for the crossing validator and the subscription ledger. The
 * validator is fed hand-built attempts against an in-memory registry, checked in order: unlinked,
 * linked and accepted, a step outside the aperture, then a spectator. The ledger test tracks which
 * chunks are added and removed as two subscribers overlap and one lets go.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.crossing.CrossingValidator;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.SubscriptionLedger;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.junit.jupiter.api.Test;

/** Crossing validation and the streaming ledger the remote views rest on. */
class CrossingRulesTest {

    /**
     * Each endpoint takes a fresh id from the registry and sits in the overworld at x, y 64, z 0.
     * Its 2 by 3 frame spans the +x and +y directions. It is stored before being returned, so link
     * and get can find it.
     */
    private static PortalEndpoint put(PortalRegistry registry, double x) {
        PortalEndpoint endpoint = new PortalEndpoint(registry.allocateId(),
                ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld")),
                PortalFrame.of(Vec3d.of(x, 64, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.empty(), true);
        registry.put(endpoint);
        return endpoint;
    }

    @Test
    void crossingNeedsALinkedOpenPortalAndAStepThroughIt() {
        PortalRegistry registry = new PortalRegistry();
        PortalEndpoint a = put(registry, 0);
        PortalEndpoint b = put(registry, 20);
        // The step crosses z 0 at x 1, y 65, close to the first frame's origin. The same step at x
        // 9 is rejected below as missing the aperture.
        Vec3d from = Vec3d.of(1, 65, 0.3);
        Vec3d to = Vec3d.of(1, 65, -0.3);

        assertEquals(CrossingValidator.Rejection.NOT_LINKED,
                CrossingValidator.validate(CrossingValidator.Attempt.of(Optional.of(a), from, to, Vec3d.ZERO, 0, 0), registry).rejection());
        // After link() the endpoint is read back from the registry and used from here on; a, taken
        // before linking, is the one that drew NOT_LINKED.
        registry.link(a.id(), b.id());
        PortalEndpoint linked = registry.get(a.id()).orElseThrow();
        assertTrue(CrossingValidator.validate(CrossingValidator.Attempt.of(Optional.of(linked), from, to, Vec3d.ZERO, 0, 0), registry).accepted());
        assertEquals(CrossingValidator.Rejection.NO_APERTURE_PIERCE, CrossingValidator.validate(
                CrossingValidator.Attempt.of(Optional.of(linked), Vec3d.of(9, 65, 0.3), Vec3d.of(9, 65, -0.3), Vec3d.ZERO, 0, 0),
                registry).rejection());
        // The attempt that was accepted above, marked as a spectator, is rejected with SPECTATOR.
        assertEquals(CrossingValidator.Rejection.SPECTATOR, CrossingValidator.validate(
                CrossingValidator.Attempt.of(Optional.of(linked), from, to, Vec3d.ZERO, 0, 0).asSpectator(), registry).rejection());
    }

    @Test
    void ledgerCountsHoldersAndReleasesOnlyTheLast() {
        SubscriptionLedger ledger = new SubscriptionLedger();
        SubscriptionLedger.ResourceKeyLike overworld = new SubscriptionLedger.ResourceKeyLike("minecraft:overworld");
        SubscriptionLedger.SubscriberKey alice = new SubscriptionLedger.SubscriberKey("alice");
        SubscriptionLedger.SubscriberKey bob = new SubscriptionLedger.SubscriberKey("bob");

        // Both of Alice's chunks are new to the ledger, so two are added.
        assertEquals(2, ledger.apply(alice, overworld, Set.of(1L, 2L)).added().size());
        // Bob's overlapping chunk is already held, so only his new one is added.
        assertEquals(1, ledger.apply(bob, overworld, Set.of(2L, 3L)).added().size());
        assertEquals(2, ledger.holdersOf(overworld, 2L));
        // Alice letting go frees only the chunk nobody else holds.
        assertEquals(1, ledger.release(alice).removed().size());
        assertTrue(ledger.isHeld(overworld, 2L));
    }
}
