/*
 * Holds every portal endpoint keyed by its id, hands out fresh ids from a running counter, and
 * keeps links paired so that a link is kept only when the partner exists and links back. The
 * constructor, remove and unlink each clear one-sided links, and partnerOf ignores any link that
 * is not mutual. The codec saves the counter together with the endpoints and loads them back
 * through the constructor, so loaded data goes through the same counter raising and link repair.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PortalRegistry {
    /**
     * The saved shape: a missing next_ordinal reads as 0 and a missing endpoints list reads as
     * empty.
     */
    private record Payload(int nextOrdinal, List<PortalEndpoint> endpoints) {
        static final Codec<Payload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("next_ordinal", 0).forGetter(Payload::nextOrdinal),
                PortalEndpoint.CODEC.listOf().optionalFieldOf("endpoints", List.of())
                        .forGetter(Payload::endpoints)
        ).apply(instance, Payload::new));
    }

    /**
     * Decoding goes through the two-argument constructor, so the counter is raised and one-sided
     * links are cleared on every load; encoding writes the endpoints in map order.
     */
    public static final Codec<PortalRegistry> CODEC = Payload.CODEC.xmap(
            payload -> new PortalRegistry(payload.nextOrdinal(), payload.endpoints()),
            registry -> new Payload(registry.nextOrdinal, List.copyOf(registry.endpoints.values()))
    );

    /**
     * Insertion order fixes the order of all(), in() and the saved list; putting an existing id
     * again replaces its value but keeps its place.
     */
    private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();
    private int nextOrdinal;

    public PortalRegistry() {
    }

    public PortalRegistry(int nextOrdinal, Collection<PortalEndpoint> initial) {
        // A negative stored counter is raised to 0, then to one past the highest id ordinal; for
        // example, a stored 2 with portal_7 loaded gives 8.
        int highest = Math.max(0, nextOrdinal);
        for (PortalEndpoint endpoint : initial) {
            this.endpoints.put(endpoint.id(), endpoint);
            highest = Math.max(highest, ordinalOf(endpoint.id()) + 1);
        }
        this.nextOrdinal = highest;
        // This runs only after every endpoint is in the map, because a partner may come later in
        // the list.
        repairDanglingLinks();
    }

    public Identifier allocateId() {
        // Post-increment returns the current ordinal and then advances, so peekOrdinal afterwards
        // is one higher.
        return Identifier.fromNamespaceAndPath("melnevex_portals", "portal_" + this.nextOrdinal++);
    }

    public int peekOrdinal() {
        return this.nextOrdinal;
    }

    public void put(PortalEndpoint endpoint) {
        this.endpoints.put(endpoint.id(), endpoint);
        // Raises the counter past an id that is put from outside; for example, putting portal_12
        // while the counter is 5 gives 13.
        this.nextOrdinal = Math.max(this.nextOrdinal, ordinalOf(endpoint.id()) + 1);
    }

    public Optional<PortalEndpoint> get(Identifier id) {
        return Optional.ofNullable(this.endpoints.get(id));
    }

    /**
     * Forgets an endpoint and heals its partner back to unlinked, so no record is left pointing
     * at an endpoint that no longer exists.
     */
    public Optional<PortalEndpoint> remove(Identifier id) {
        PortalEndpoint removed = this.endpoints.remove(id);
        if (removed == null) {
            return Optional.empty();
        }
        // The partner is rewritten only if it still exists and it pointed back at the removed
        // endpoint.
        removed.link()
                .flatMap(this::get)
                .filter(partner -> partner.link().filter(id::equals).isPresent())
                .ifPresent(partner -> this.endpoints.put(partner.id(), partner.withLink(Optional.empty())));
        return Optional.of(removed);
    }

    /**
     * Bonds two distinct, known endpoints as each other's pair.
     */
    public boolean link(Identifier first, Identifier second) {
        if (first.equals(second)) {
            return false;
        }
        PortalEndpoint a = this.endpoints.get(first);
        PortalEndpoint b = this.endpoints.get(second);
        if (a == null || b == null) {
            return false;
        }
        this.endpoints.put(first, a.withLink(Optional.of(second)));
        this.endpoints.put(second, b.withLink(Optional.of(first)));
        return true;
    }

    /**
     * Clears the bond of an endpoint and of its partner.
     */
    public void unlink(Identifier id) {
        PortalEndpoint endpoint = this.endpoints.get(id);
        if (endpoint == null) {
            return;
        }
        Optional<Identifier> partner = endpoint.link();
        // The endpoint's own link is always cleared; its partner is cleared only when it still
        // points back at id.
        this.endpoints.put(id, endpoint.withLink(Optional.empty()));
        partner.flatMap(this::get)
                .filter(other -> other.link().filter(id::equals).isPresent())
                .ifPresent(other -> this.endpoints.put(other.id(), other.withLink(Optional.empty())));
    }

    /**
     * The endpoint linked to {@code id}, trusted only when the bond is mutual.
     */
    public Optional<PortalEndpoint> partnerOf(Identifier id) {
        // Empty when id is unknown or unlinked, when the partner is missing, or when the partner
        // links elsewhere.
        return get(id)
                .flatMap(PortalEndpoint::link)
                .flatMap(this::get)
                .filter(partner -> partner.link().filter(id::equals).isPresent());
    }

    public List<PortalEndpoint> all() {
        return List.copyOf(this.endpoints.values());
    }

    public List<PortalEndpoint> in(ResourceKey<Level> dimension) {
        List<PortalEndpoint> result = new ArrayList<>();
        for (PortalEndpoint endpoint : this.endpoints.values()) {
            if (endpoint.dimension().equals(dimension)) {
                result.add(endpoint);
            }
        }
        return List.copyOf(result);
    }

    public int size() {
        return this.endpoints.size();
    }

    public boolean isEmpty() {
        return this.endpoints.isEmpty();
    }

    /**
     * The counter is left unchanged, so ids allocated after a clear keep counting up.
     */
    public void clear() {
        this.endpoints.clear();
    }

    /**
     * Clears every link whose partner is missing or does not link back.
     */
    private void repairDanglingLinks() {
        // Iterates over a snapshot but reads partners from the live map, so an endpoint checked
        // later sees any link already cleared earlier in the loop.
        for (PortalEndpoint endpoint : List.copyOf(this.endpoints.values())) {
            Optional<Identifier> partner = endpoint.link();
            if (partner.isEmpty()) {
                continue;
            }
            PortalEndpoint other = this.endpoints.get(partner.get());
            boolean mutual = other != null && other.link().filter(endpoint.id()::equals).isPresent();
            if (!mutual) {
                this.endpoints.put(endpoint.id(), endpoint.withLink(Optional.empty()));
            }
        }
    }

    /**
     * Takes the digits after the last underscore, for example 42 from portal_42; a path with no
     * underscore or an unparsable tail gives 0.
     */
    private static int ordinalOf(Identifier id) {
        String path = id.getPath();
        int underscore = path.lastIndexOf('_');
        if (underscore < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(path.substring(underscore + 1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
