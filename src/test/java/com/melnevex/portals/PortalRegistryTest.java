/*
 * Checks the portal registry's linking, its removal, and its codec round trip, plus the dimension
 * catalog's codec round trip, each on fresh instances. Every endpoint from the helper has a 2 by 3
 * frame at y 64, shifted along x, and a dimension key in the default namespace. The relinking test
 * checks that removing or unlinking a portal's former partner leaves that portal's newer pair
 * intact.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.DimensionCatalog;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.junit.jupiter.api.Test;

/** Links and the saved form of the portal registry and the dimension catalog. */
class PortalRegistryTest {

    /**
     * Allocates the id from the given registry but does not put the endpoint; each test calls put
     * itself before linking.
     */
    private static PortalEndpoint endpoint(PortalRegistry registry, String dimension, double x) {
        PortalFrame frame = PortalFrame.of(Vec3d.of(x, 64, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        return new PortalEndpoint(registry.allocateId(),
                ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(dimension)),
                frame, Optional.empty(), true);
    }

    @Test
    void linkedPortalsSurviveSaveAndLoad() {
        PortalRegistry registry = new PortalRegistry();
        PortalEndpoint a = endpoint(registry, "overworld", 0);
        PortalEndpoint b = endpoint(registry, "the_nether", 8);
        registry.put(a);
        registry.put(b);
        // link returns true here because both ids were put first.
        assertTrue(registry.link(a.id(), b.id()));

        // The registry is encoded to a JSON tree and parsed back, so only what the codec writes
        // carries across.
        var json = PortalRegistry.CODEC.encodeStart(JsonOps.INSTANCE, registry).getOrThrow();
        PortalRegistry loaded = PortalRegistry.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // Both endpoints must come back, and a's partner must resolve to b.
        assertEquals(2, loaded.size());
        // Below, a fresh id is checked for absence. a took the first id from a new registry, so a
        // counter that restarted on load would give a's id back, and get would find it.
        assertEquals(b.id(), loaded.partnerOf(a.id()).orElseThrow().id());
        // Ids handed out after loading do not reuse saved ones.
        assertFalse(loaded.get(loaded.allocateId()).isPresent());
    }

    @Test
    void removingAPortalUnlinksItsPartner() {
        PortalRegistry registry = new PortalRegistry();
        PortalEndpoint a = endpoint(registry, "overworld", 0);
        PortalEndpoint b = endpoint(registry, "overworld", 8);
        registry.put(a);
        registry.put(b);
        registry.link(a.id(), b.id());
        // Removing a also clears b's side of the link.
        registry.remove(a.id());
        assertTrue(registry.partnerOf(b.id()).isEmpty());
    }

    @Test
    void removingOrUnlinkingAnOldPartnerKeepsTheNewPair() {
        PortalRegistry registry = new PortalRegistry();
        PortalEndpoint a = endpoint(registry, "overworld", 0);
        PortalEndpoint b = endpoint(registry, "overworld", 8);
        PortalEndpoint c = endpoint(registry, "overworld", 16);
        PortalEndpoint d = endpoint(registry, "overworld", 24);
        registry.put(a);
        registry.put(b);
        registry.put(c);
        registry.put(d);
        registry.link(a.id(), b.id());
        // A is linked on to C, and C on to D; B still names A, and A names C.
        registry.link(a.id(), c.id());
        // b's stale link still names a, and removing b must not clear a's newer link to c.
        registry.remove(b.id());
        assertEquals(c.id(), registry.partnerOf(a.id()).orElseThrow().id());
        registry.link(c.id(), d.id());
        // a's partner c has moved on to d, and unlinking a must leave c linked to d.
        registry.unlink(a.id());
        assertEquals(d.id(), registry.partnerOf(c.id()).orElseThrow().id());
    }

    @Test
    void catalogKeepsPlanetSettings() {
        DimensionCatalog catalog = new DimensionCatalog();
        PlanetSettings settings = new PlanetSettings(5L, 16, 16, PlanetSettings.Terrain.ISLANDS,
                PlanetSettings.Climate.PLANET, 60, true, true);
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "isles");
        // The ordinal comes from this same catalog before put. The dimension type key is the
        // default namespace's overworld.
        catalog.put(new DimensionDefinition(id,
                ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")),
                GeneratorSpec.planet(settings), catalog.allocateOrdinal()));
        var json = DimensionCatalog.CODEC.encodeStart(JsonOps.INSTANCE, catalog).getOrThrow();
        DimensionCatalog loaded = DimensionCatalog.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // The loaded definition's generator must still carry planet settings equal by value to the
        // ones put in.
        assertEquals(Optional.of(settings), loaded.get(id).orElseThrow().generator().planet());
    }
}
