package com.melnevex.portals.client;

import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.portal.PortalEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The client's view of the remote dimensions and portal endpoints the server has announced, together
 * with the per-dimension resources built for them. Every path that drops a dimension goes through the
 * same teardown, and creations and destructions are counted.
 *
 * The factory is injected, so the bookkeeping can run against fakes as well as real resources.
 */
public final class PortalClientWorlds<T> {

    @FunctionalInterface
    public interface ResourceFactory<T> {
        PortalWorldResources<T> create(Identifier dimension);
    }

    /** What the client has been told about one remote dimension. */
    public static final class Entry<T> {
        private DimensionDefinition definition;
        private int catalogGeneration;
        private boolean acknowledged;
        private PortalWorldResources<T> resources;

        Entry(DimensionDefinition definition, int catalogGeneration) {
            this.definition = definition;
            this.catalogGeneration = catalogGeneration;
        }

        public DimensionDefinition definition() {
            return definition;
        }

        public boolean isReady() {
            return acknowledged;
        }

        public int catalogGeneration() {
            return catalogGeneration;
        }

        public PortalWorldResources<T> resources() {
            return resources;
        }

        public ResourceKey<Level> levelKey() {
            return definition.levelKey();
        }
    }

    private final ResourceFactory<T> resourceFactory;
    private final Map<Identifier, Entry<T>> entries = new LinkedHashMap<>();
    private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();

    private int catalogGeneration = -1;
    private int linkGeneration = -1;
    private ResourceKey<Level> currentDimension;
    private long resourceCreations;
    private long resourceDestructions;

    public PortalClientWorlds(ResourceFactory<T> resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    /**
     * Adopt a catalogue. Ignored when the generation is not newer, so a delayed packet cannot
     * resurrect a world the server has since dropped. Dimensions that vanished are closed on the
     * spot.
     */
    public boolean applyCatalog(int generation, Collection<DimensionDefinition> definitions) {
        // Equal generations are rejected as well, so replaying the same catalogue is a no-op and
        // returns false. Starting at -1 means generation 0 is accepted first.
        if (generation <= catalogGeneration) {
            return false;
        }
        catalogGeneration = generation;

        // Later definitions with the same id overwrite earlier ones, so a duplicate id in the
        // packet leaves only the last definition.
        Map<Identifier, DimensionDefinition> incoming = new LinkedHashMap<>();
        for (DimensionDefinition definition : definitions) {
            incoming.put(definition.id(), definition);
        }

        // Iterates over a copy because destroy removes from entries while this loop runs.
        for (Map.Entry<Identifier, Entry<T>> existing : List.copyOf(entries.entrySet())) {
            DimensionDefinition updated = incoming.get(existing.getKey());
            if (updated == null) {
                destroy(existing.getKey(), existing.getValue());
                continue;
            }
            // A dimension whose definition changed is torn down too, even though its id is the
            // same. It comes back below as a fresh, not yet acknowledged entry.
            if (!updated.equals(existing.getValue().definition())) {
                destroy(existing.getKey(), existing.getValue());
            }
        }
        for (DimensionDefinition definition : incoming.values()) {
            // A destroyed entry is gone from the map by now, so a changed definition lands in the
            // null branch and restarts unacknowledged with no resources. Only unchanged entries
            // reach the else branch, which keeps their acknowledgement and resources.
            Entry<T> entry = entries.get(definition.id());
            if (entry == null) {
                entries.put(definition.id(), new Entry<>(definition, generation));
            } else {
                entry.definition = definition;
                entry.catalogGeneration = generation;
            }
        }
        return true;
    }

    /** Marks a known dimension as acknowledged; false if it is unknown or already ready. */
    public boolean markReady(Identifier dimension) {
        Entry<T> entry = entries.get(dimension);
        // Returning false on a repeat lets callers act only on the first acknowledgement.
        if (entry == null || entry.isReady()) {
            return false;
        }
        entry.acknowledged = true;
        return true;
    }

    /** Known but not yet acknowledged dimensions are not ready. */
    public boolean isReady(Identifier dimension) {
        Entry<T> entry = entries.get(dimension);
        return entry != null && entry.isReady();
    }

    /**
     * Whether a dimension is usable on this client. The dimension the client is actually in is
     * always ready; any other one needs an acknowledgement.
     */
    public boolean isReady(ResourceKey<Level> dimensionKey) {
        // The current dimension counts as ready even when it was never announced in a catalogue,
        // because the client already holds that level.
        return dimensionKey.equals(currentDimension) || isReady(dimensionKey.identifier());
    }

    /** Call with the dimension the local player is standing in. */
    public void setCurrentDimension(ResourceKey<Level> dimensionKey) {
        this.currentDimension = dimensionKey;
    }

    public ResourceKey<Level> currentDimension() {
        return currentDimension;
    }

    /** Replace the endpoint snapshot, if the generation is newer. */
    public boolean applyLinks(int generation, Collection<PortalEndpoint> incoming) {
        // Same rule as the catalogue: a stale or repeated link snapshot is dropped whole rather
        // than merged.
        if (generation <= linkGeneration) {
            return false;
        }
        linkGeneration = generation;
        // The snapshot replaces the endpoints outright, so an endpoint missing from it disappears
        // here. An empty collection leaves no endpoints.
        endpoints.clear();
        for (PortalEndpoint endpoint : incoming) {
            endpoints.put(endpoint.id(), endpoint);
        }
        return true;
    }

    /**
     * Portals that may be drawn: open, linked, with a partner that links back and lies in a
     * dimension that is ready.
     */
    public List<PortalEndpoint> renderablePortals() {
        List<PortalEndpoint> result = new ArrayList<>();
        for (PortalEndpoint endpoint : endpoints.values()) {
            if (!endpoint.open() || !endpoint.isLinked()) {
                continue;
            }
            Optional<PortalEndpoint> partner = partnerOf(endpoint.id());
            // A portal is drawn only when its partner points back at it and that partner's
            // dimension is ready. A one-sided link or a partner in an unacknowledged dimension
            // hides the portal.
            if (partner.isPresent() && isReady(partner.get().dimension())) {
                result.add(endpoint);
            }
        }
        return List.copyOf(result);
    }

    public Optional<PortalEndpoint> endpoint(Identifier id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    public Optional<PortalEndpoint> partnerOf(Identifier id) {
        PortalEndpoint endpoint = endpoints.get(id);
        if (endpoint == null) {
            return Optional.empty();
        }
        // Empty when the link target is unknown or when the target links elsewhere. Only a mutual
        // pair yields a partner.
        return endpoint.link()
                .map(endpoints::get)
                .filter(partner -> partner != null && partner.link().filter(id::equals).isPresent());
    }

    public List<PortalEndpoint> endpoints() {
        return List.copyOf(endpoints.values());
    }

    public Optional<Entry<T>> entry(Identifier dimension) {
        return Optional.ofNullable(entries.get(dimension));
    }

    public Set<Identifier> knownDimensions() {
        return new LinkedHashSet<>(entries.keySet());
    }

    public int catalogGeneration() {
        return catalogGeneration;
    }

    public int linkGeneration() {
        return linkGeneration;
    }

    // --- Resources ---

    /**
     * Resources for a dimension, created on first use. Only an acknowledged dimension may have
     * any.
     */
    public Optional<PortalWorldResources<T>> resourcesFor(Identifier dimension) {
        Entry<T> entry = entries.get(dimension);
        // Unknown and unacknowledged dimensions never get resources, so resourceCreations counts
        // only acknowledged ones.
        if (entry == null || !entry.isReady()) {
            return Optional.empty();
        }
        // Lazily created once per entry. A dimension torn down and re-added gets a fresh creation.
        if (entry.resources == null) {
            entry.resources = resourceFactory.create(dimension);
            resourceCreations++;
        }
        return Optional.of(entry.resources);
    }

    /**
     * Destroy dimensions that are not in {@code liveDimensions} and retire the resources of live
     * dimensions that have gone idle. Returns the destroyed ids.
     */
    public List<Identifier> sweep(Collection<Identifier> liveDimensions, long currentFrame, long idleFrames) {
        Set<Identifier> live = new HashSet<>(liveDimensions);
        List<Identifier> destroyed = new ArrayList<>();
        // Copied for the same reason as in applyCatalog: destroy removes from entries during
        // iteration.
        for (Map.Entry<Identifier, Entry<T>> entry : List.copyOf(entries.entrySet())) {
            Identifier id = entry.getKey();
            Entry<T> value = entry.getValue();
            // Any known dimension absent from liveDimensions is destroyed, so an empty collection
            // destroys every entry.
            if (!live.contains(id)) {
                destroy(id, value);
                destroyed.add(id);
                continue;
            }
            // Idle resources are retired but not closed or detached, so they stay on the entry and
            // are not counted in resourceDestructions.
            if (value.resources != null && value.resources.isIdleFor(currentFrame, idleFrames)) {
                value.resources.retire();
            }
        }
        return List.copyOf(destroyed);
    }

    /** Drops every dimension and endpoint and resets both generations. */
    public void clear() {
        for (Map.Entry<Identifier, Entry<T>> entry : List.copyOf(entries.entrySet())) {
            destroy(entry.getKey(), entry.getValue());
        }
        // destroy already removed each entry; this clear is a second guard that leaves the map
        // empty.
        entries.clear();
        endpoints.clear();
        // Resetting to -1 lets the next catalogue or link snapshot be accepted at any generation
        // from 0 upward.
        catalogGeneration = -1;
        linkGeneration = -1;
    }

    public long resourceCreations() {
        return resourceCreations;
    }

    public long resourceDestructions() {
        return resourceDestructions;
    }

    /** Resources that currently exist and are not closed. */
    public int liveResourceCount() {
        int count = 0;
        for (Entry<T> entry : entries.values()) {
            if (entry.resources != null && !entry.resources.isClosed()) {
                count++;
            }
        }
        return count;
    }

    public int acknowledgementGeneration() {
        return catalogGeneration;
    }

    /**
     * destroy is the single teardown path. It closes and counts resources only when they were
     * created, so resourceDestructions never exceeds resourceCreations.
     */
    private void destroy(Identifier id, Entry<T> entry) {
        if (entry.resources != null) {
            entry.resources.close();
            resourceDestructions++;
        }
        entries.remove(id);
    }
}
