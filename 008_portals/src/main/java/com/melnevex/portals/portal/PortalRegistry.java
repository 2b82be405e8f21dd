package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Registry of portal endpoints and their pair links.
 *
 * <p>The registry is pure data: it mutates only when asked to. It is serialized through its
 * Codec. Each portal is stored once, under its recorded dimension.
 *
 * <h3>Link invariants (see {@link PortalEndpoint} and {@link #link})</h3>
 * <ul>
 *   <li>Links are set symmetrically: linking A to B also links B to A.</li>
 *   <li>At most one partner, held in a single slot.</li>
 *   <li>No self-link.</li>
 * </ul>
 *
 * <p>Dangling references are repaired on load: a one-sided link is cleared.
 */
public final class PortalRegistry {
    /**
     * Serialized form; both fields are optional, so an absent field decodes as ordinal 0 and no
     * endpoints.
     */
    private record Payload(int nextOrdinal, List<PortalEndpoint> endpoints) {
        static final Codec<Payload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("next_ordinal", 0).forGetter(Payload::nextOrdinal),
            PortalEndpoint.CODEC.listOf().optionalFieldOf("endpoints", List.of()).forGetter(Payload::endpoints)
        ).apply(instance, Payload::new));
    }

    /**
     * Decoding goes through the loading constructor, so dangling links are repaired and the index
     * is built on load.
     */
    public static final Codec<PortalRegistry> CODEC = Payload.CODEC.xmap(
        payload -> new PortalRegistry(payload.nextOrdinal(), payload.endpoints()),
        registry -> new Payload(registry.nextOrdinal, List.copyOf(registry.endpoints.values()))
    );

    /** Process-wide monotonic counter that supplies revision stamps. */
    private static final AtomicLong REVISIONS = new AtomicLong();

    /**
     * Insertion order is kept, so encoding and all() list endpoints in a stable order.
     */
    private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();
    private int nextOrdinal;
    /** Derived index, rebuilt by {@link #publish()} on every mutation; readers see only complete snapshots. */
    private volatile PortalOpeningIndex openings = PortalOpeningIndex.EMPTY;

    /**
     * The revision: bumped together with every rebuild of {@link #openings}, process-monotonic
     * and never reused.
     */
    private volatile long revision;

    public PortalRegistry() {
    }

    public PortalRegistry(final int nextOrdinal, final Collection<PortalEndpoint> initial) {
        // The ordinal is raised past every loaded id, so a stored counter lower than an existing
        // portal_N cannot reissue that id.
        int highest = Math.max(0, nextOrdinal);
        for (final PortalEndpoint endpoint : initial) {
            endpoints.put(endpoint.id(), endpoint);
            highest = Math.max(highest, ordinalOf(endpoint.id()) + 1);
        }
        this.nextOrdinal = highest;
        // Repair runs before publish so the first index never counts a one-sided link as linked.
        repairDanglingLinks();
        publish();
    }

    /** Allocates the next sequential ordinal id without registering anything. */
    public Identifier allocateId() {
        // The counter advances even if the id is never registered, so an id is never allocated
        // twice.
        return Identifier.fromNamespaceAndPath("melnevex_portals", "portal_" + nextOrdinal++);
    }

    /** The ordinal the next allocation will use. */
    public int peekOrdinal() {
        return nextOrdinal;
    }

    public void put(final PortalEndpoint endpoint) {
        endpoints.put(endpoint.id(), endpoint);
        // A put with an explicit portal_N id moves the counter past N; ids without a numeric
        // suffix count as 0 and leave it unchanged.
        nextOrdinal = Math.max(nextOrdinal, ordinalOf(endpoint.id()) + 1);
        publish();
    }

    public Optional<PortalEndpoint> get(final Identifier id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    /** Removes a portal and drops its link on the partner side, if any. */
    public Optional<PortalEndpoint> remove(final Identifier id) {
        final PortalEndpoint removed = endpoints.remove(id);
        if (removed == null) {
            return Optional.empty();
        }
        // The partner is cleared only if its own link points back, not if it points at a third portal.
        removed.link().flatMap(this::get)
            .filter(partner -> partner.link().filter(id::equals).isPresent())
            .ifPresent(partner ->
            endpoints.put(partner.id(), partner.withLink(Optional.empty())));
        publish();
        return Optional.of(removed);
    }

    /**
     * Pairs two doorways symmetrically. Refuses self-pairs and missing endpoints; an existing
     * link on either endpoint is overwritten.
     */
    public boolean link(final Identifier first, final Identifier second) {
        if (first.equals(second)) {
            return false;
        }
        final PortalEndpoint a = endpoints.get(first);
        final PortalEndpoint b = endpoints.get(second);
        if (a == null || b == null) {
            return false;
        }
        // A previous partner of either side keeps its link to it, and partnerOf then reports it as
        // empty.
        endpoints.put(first, a.withLink(Optional.of(second)));
        endpoints.put(second, b.withLink(Optional.of(first)));
        publish();
        return true;
    }

    /** Breaks a link on both sides. No-op when the id is unknown. */
    public void unlink(final Identifier id) {
        final PortalEndpoint endpoint = endpoints.get(id);
        if (endpoint == null) {
            return;
        }
        final Optional<Identifier> partner = endpoint.link();
        endpoints.put(id, endpoint.withLink(Optional.empty()));
        partner.flatMap(this::get)
            .filter(other -> other.link().filter(id::equals).isPresent())
            .ifPresent(other ->
            endpoints.put(other.id(), other.withLink(Optional.empty())));
        publish();
    }

    /** The partner whose link points back to {@code id}, or empty for unlinked and dangling references. */
    public Optional<PortalEndpoint> partnerOf(final Identifier id) {
        // The link must point back to id, so a one-sided link yields empty.
        return get(id).flatMap(PortalEndpoint::link).flatMap(this::get)
            .filter(partner -> partner.link().filter(id::equals).isPresent());
    }

    public List<PortalEndpoint> all() {
        return List.copyOf(endpoints.values());
    }

    /** All portals recorded for one dimension. */
    public List<PortalEndpoint> in(final ResourceKey<Level> dimension) {
        final List<PortalEndpoint> result = new ArrayList<>();
        for (final PortalEndpoint endpoint : endpoints.values()) {
            if (endpoint.dimension().equals(dimension)) {
                result.add(endpoint);
            }
        }
        return List.copyOf(result);
    }

    public int size() {
        return endpoints.size();
    }

    public boolean isEmpty() {
        return endpoints.isEmpty();
    }

    public void clear() {
        endpoints.clear();
        publish();
    }

    /** The current derived interior-cell index. */
    public PortalOpeningIndex openings() {
        return openings;
    }

    /** The current revision - bumped by every rebuild of {@link #openings}. */
    public long revision() {
        return revision;
    }

    /**
     * Rebuilds the derived index and bumps the revision; called after every mutation.
     */
    private void publish() {
        openings = PortalOpeningIndex.of(endpoints.values());
        // The revision is written after the index, so a reader that sees a new revision and then
        // reads openings gets an index at least as recent.
        revision = REVISIONS.incrementAndGet();
    }

    private void repairDanglingLinks() {
        // Iterates a copy because put replaces values while looping.
        for (final PortalEndpoint endpoint : List.copyOf(endpoints.values())) {
            final Optional<Identifier> partner = endpoint.link();
            if (partner.isEmpty()) {
                continue;
            }
            final PortalEndpoint other = endpoints.get(partner.get());
            // Each side is judged against the map as modified so far, so once one side of a pair
            // is cleared its partner is cleared when visited later.
            final boolean mutual = other != null
                && other.link().filter(endpoint.id()::equals).isPresent();
            if (!mutual) {
                endpoints.put(endpoint.id(), endpoint.withLink(Optional.empty()));
            }
        }
    }

    private static int ordinalOf(final Identifier id) {
        final String path = id.getPath();
        // Uses the last underscore, so "portal_12" gives 12; ids with no digits after it give 0.
        final int underscore = path.lastIndexOf('_');
        if (underscore < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(path.substring(underscore + 1));
        } catch (final NumberFormatException ignored) {
            return 0;
        }
    }
}
