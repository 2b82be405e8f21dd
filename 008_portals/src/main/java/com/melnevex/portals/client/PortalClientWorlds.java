package com.melnevex.portals.client;

import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalOpeningIndex;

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
 * The client-side portal registry: catalog entries per dimension and the current portal endpoints.
 *
 * <p>Each dimension owns at most one {@link PortalWorldResources}, created on first demand once the
 * dimension is acknowledged, retired while idle, and closed when its entry is destroyed.
 *
 * <p>{@link #openings()} is published as a volatile immutable snapshot so it can be read from other
 * threads.
 */
public final class PortalClientWorlds<T> {
	/** Creates owned render resources for a catalog-known dimension. */
	@FunctionalInterface
	public interface ResourceFactory<T> {
		PortalWorldResources<T> create(Identifier dimensionId);
	}

	/** Catalog data and lifecycle for one dimension. */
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
			return this.definition;
		}

		public boolean isReady() {
			return this.acknowledged;
		}

		public int catalogGeneration() {
			return this.catalogGeneration;
		}

		public PortalWorldResources<T> resources() {
			return this.resources;
		}

		public ResourceKey<Level> levelKey() {
			return this.definition.levelKey();
		}
	}

	private final ResourceFactory<T> resourceFactory;
	private final Map<Identifier, Entry<T>> entries = new LinkedHashMap<>();
	private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();
	private volatile PortalOpeningIndex openings = PortalOpeningIndex.EMPTY;
	private int catalogGeneration = -1;
	private int linkGeneration = -1;
	private ResourceKey<Level> currentDimension;
	private long resourceCreations;
	private long resourceDestructions;

	public PortalClientWorlds(ResourceFactory<T> resourceFactory) {
		this.resourceFactory = resourceFactory;
	}

	/**
	 * Applies an authoritative catalog snapshot.
	 *
	 * @return {@code true} when the snapshot was newer than the last one and was applied
	 */
	public boolean applyCatalog(int generation, Collection<DimensionDefinition> definitions) {
		// Generations must strictly increase; an equal or older snapshot is ignored whole, so a
		// replayed reply cannot undo a newer catalog. Starting at -1 lets generation 0 apply
		// first.
		if (generation <= this.catalogGeneration) {
			return false;
		}
		this.catalogGeneration = generation;

		// Keyed by id, so a duplicate id in one snapshot keeps only the last definition of it.
		Map<Identifier, DimensionDefinition> incoming = new LinkedHashMap<>();
		for (DimensionDefinition definition : definitions) {
			incoming.put(definition.id(), definition);
		}

		// Entries whose definition left or changed are destroyed, resources and acknowledgement
		// included; unchanged ones keep both. Iterate a copy because destroy removes from `entries`.
		for (Map.Entry<Identifier, Entry<T>> existing : List.copyOf(this.entries.entrySet())) {
			DimensionDefinition updated = incoming.get(existing.getKey());
			if (updated == null) {
				this.destroy(existing.getKey(), existing.getValue());
				continue;
			}
			// A changed definition destroys the entry here, and the loop below recreates it
			// unacknowledged, so the client has to call markReady again before resources come
			// back.
			if (!updated.equals(existing.getValue().definition())) {
				this.destroy(existing.getKey(), existing.getValue());
			}
		}
		for (DimensionDefinition definition : incoming.values()) {
			Entry<T> entry = this.entries.get(definition.id());
			if (entry == null) {
				// New dimensions start unacknowledged.
				this.entries.put(definition.id(), new Entry<>(definition, generation));
			} else {
				// Only entries whose definition is unchanged reach this branch; they keep
				// acknowledgement and resources and just move to the new generation.
				entry.definition = definition;
				entry.catalogGeneration = generation;
			}
		}
		return true;
	}

	/** Records that the client resolved {@code dimension} in its own level registry. */
	public boolean markReady(Identifier dimension) {
		Entry<T> entry = this.entries.get(dimension);
		// Returns false for an unknown dimension and for one already acknowledged, so the caller
		// can act only on the first acknowledgement.
		if (entry == null || entry.isReady()) {
			return false;
		}
		entry.acknowledged = true;
		return true;
	}

	public boolean isReady(Identifier dimension) {
		Entry<T> entry = this.entries.get(dimension);
		return entry != null && entry.isReady();
	}

	/**
	 * Readiness for a concrete level. The current level's dimension counts as ready even when the
	 * catalog has not acknowledged it.
	 */
	public boolean isReady(ResourceKey<Level> dimensionKey) {
		// The current level is rendered by the client itself, so it does not wait on the catalog;
		// a null current dimension never matches.
		return dimensionKey.equals(this.currentDimension) || this.isReady(dimensionKey.identifier());
	}

	public void setCurrentDimension(ResourceKey<Level> dimensionKey) {
		this.currentDimension = dimensionKey;
	}

	public ResourceKey<Level> currentDimension() {
		return this.currentDimension;
	}

	/** Applies an authoritative endpoint snapshot; generations discard stale replies. */
	public boolean applyLinks(int generation, Collection<PortalEndpoint> incoming) {
		// Same strict generation rule as the catalog; a stale or repeated reply leaves endpoints
		// and openings untouched.
		if (generation <= this.linkGeneration) {
			return false;
		}
		this.linkGeneration = generation;
		// The snapshot replaces everything: an endpoint absent from it is dropped, and a duplicate
		// id keeps the last one.
		this.endpoints.clear();
		for (PortalEndpoint endpoint : incoming) {
			this.endpoints.put(endpoint.id(), endpoint);
		}
		// Built only after the map is complete and then published in one volatile write, so
		// another thread sees either the old index or the whole new one.
		this.openings = PortalOpeningIndex.of(this.endpoints.values());
		return true;
	}

	/** The current immutable opening snapshot (safe to read from any thread). */
	public PortalOpeningIndex openings() {
		return this.openings;
	}

	/** Open, linked endpoints whose PARTNER dimension is currently renderable. */
	public List<PortalEndpoint> renderablePortals() {
		List<PortalEndpoint> result = new ArrayList<>();
		for (PortalEndpoint endpoint : this.endpoints.values()) {
			// Closed or unlinked endpoints are skipped before the partner lookup, since they
			// cannot show anything.
			if (!endpoint.open() || !endpoint.isLinked()) {
				continue;
			}
			Optional<PortalEndpoint> partner = this.partnerOf(endpoint.id());
			// Readiness is checked on the partner's dimension because that is the world the view
			// draws.
			if (partner.isPresent() && this.isReady(partner.get().dimension())) {
				result.add(endpoint);
			}
		}
		return List.copyOf(result);
	}

	public Optional<PortalEndpoint> endpoint(Identifier id) {
		return Optional.ofNullable(this.endpoints.get(id));
	}

	/** The reciprocal endpoint, or empty when missing or when the partner does not link back. */
	public Optional<PortalEndpoint> partnerOf(Identifier id) {
		PortalEndpoint endpoint = this.endpoints.get(id);
		if (endpoint == null) {
			return Optional.empty();
		}
		// A link to an unknown id maps to null, and Optional.map turns that into empty.
		Optional<PortalEndpoint> partner = endpoint.link().map(this.endpoints::get);
		// The partner has to link back to this id; a one-way link counts as no partner.
		return partner
				.filter(candidate -> candidate != null
						&& candidate.link().filter(id::equals).isPresent());
	}

	public List<PortalEndpoint> endpoints() {
		return List.copyOf(this.endpoints.values());
	}

	public Optional<Entry<T>> entry(Identifier dimension) {
		return Optional.ofNullable(this.entries.get(dimension));
	}

	public Set<Identifier> knownDimensions() {
		return new LinkedHashSet<>(this.entries.keySet());
	}

	public int catalogGeneration() {
		return this.catalogGeneration;
	}

	public int linkGeneration() {
		return this.linkGeneration;
	}

	/**
	 * The OWNED resources for {@code dimension}, creating them on first demand. Returns empty for
	 * unknown or not-yet-acknowledged dimensions.
	 */
	public Optional<PortalWorldResources<T>> resourcesFor(Identifier dimension) {
		Entry<T> entry = this.entries.get(dimension);
		if (entry == null || !entry.isReady()) {
			return Optional.empty();
		}
		// Created at most once per entry; it stays until destroy, and retire does not clear this
		// field.
		if (entry.resources == null) {
			entry.resources = this.resourceFactory.create(dimension);
			this.resourceCreations++;
		}
		return Optional.of(entry.resources);
	}

	/**
	 * Destroys entries that are no longer live and retires idle resources of live ones.
	 *
	 * @param liveDimensions dimensions that keep their entry
	 * @param currentFrame   the caller's monotonic frame number
	 * @param idleFrames     how many idle frames before a live dimension's resources are retired
	 * @return dimensions whose entries were destroyed this sweep
	 */
	public List<Identifier> sweep(Collection<Identifier> liveDimensions, long currentFrame, long idleFrames) {
		// Copied into a set so the membership test is constant time whatever collection the caller
		// passes.
		Set<Identifier> live = new HashSet<>(liveDimensions);
		List<Identifier> destroyed = new ArrayList<>();
		for (Map.Entry<Identifier, Entry<T>> entry : List.copyOf(this.entries.entrySet())) {
			Identifier id = entry.getKey();
			Entry<T> value = entry.getValue();
			// Any entry not listed as live is destroyed, so an empty live list destroys every
			// entry.
			if (!live.contains(id)) {
				this.destroy(id, value);
				destroyed.add(id);
				continue;
			}
			// Live entries keep their resources object; idle ones are only retired, so the next
			// resourcesFor returns that same object.
			if (value.resources != null && value.resources.isIdleFor(currentFrame, idleFrames)) {
				value.resources.retire();
			}
		}
		return List.copyOf(destroyed);
	}

	/** Tears down every resource and data entry. */
	public void clear() {
		for (Map.Entry<Identifier, Entry<T>> entry : List.copyOf(this.entries.entrySet())) {
			this.destroy(entry.getKey(), entry.getValue());
		}
		// Already emptied by destroy; clearing again is harmless.
		this.entries.clear();
		this.endpoints.clear();
		this.openings = PortalOpeningIndex.EMPTY;
		// Resetting to -1 lets the next session's generation 0 apply; the current dimension and
		// the creation and destruction counters are left as they are.
		this.catalogGeneration = -1;
		this.linkGeneration = -1;
	}

	public long resourceCreations() {
		return this.resourceCreations;
	}

	public long resourceDestructions() {
		return this.resourceDestructions;
	}

	public int liveResourceCount() {
		int count = 0;
		for (Entry<T> entry : this.entries.values()) {
			// Counts entries whose resources are created and not closed.
			if (entry.resources != null && !entry.resources.isClosed()) {
				count++;
			}
		}
		return count;
	}

	private void destroy(Identifier id, Entry<T> entry) {
		// Resources are closed before the entry is dropped, so no object leaves the map still
		// open.
		if (entry.resources != null) {
			entry.resources.close();
			this.resourceDestructions++;
		}
		// The acknowledgement goes with the entry.
		this.entries.remove(id);
	}

	/** Catalog generation playing the role of an acknowledgement identity for readiness bookkeeping. */
	public int acknowledgementGeneration() {
		return this.catalogGeneration;
	}
}
