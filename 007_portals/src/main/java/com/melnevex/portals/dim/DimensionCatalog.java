package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The book of catalogued dimensions, owned by the portal {@link PortalWorldData} so it saves and loads
 * with the world. It allocates creation ordinals, which never count down.
 */
public final class DimensionCatalog {

	/** The on-disk shape: the next free ordinal and the definitions in creation order. */
	private record Payload(int nextOrdinal, List<DimensionDefinition> dimensions) {
		/**
		 * Both fields are optional, so a document missing them loads as an empty catalog starting
		 * at ordinal 0.
		 */
		static final Codec<Payload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("next_ordinal", 0).forGetter(Payload::nextOrdinal),
				DimensionDefinition.CODEC.listOf().optionalFieldOf("dimensions", List.of())
						.forGetter(Payload::dimensions)
		).apply(instance, Payload::new));
	}

	/** The catalog codec used inside the saved data. */
	public static final Codec<DimensionCatalog> CODEC = Payload.CODEC.xmap(
			payload -> new DimensionCatalog(payload.nextOrdinal(), payload.dimensions()),
			catalog -> new Payload(catalog.nextOrdinal, List.copyOf(catalog.definitions.values()))
	);

	/**
	 * Insertion order is kept so saves and definitions() list entries in the order they were
	 * added.
	 */
	private final Map<Identifier, DimensionDefinition> definitions = new LinkedHashMap<>();
	private int nextOrdinal;

	/** Creates an empty catalog starting at ordinal 0. */
	public DimensionCatalog() {
	}

	/**
	 * The counter ends above every loaded ordinal even if the saved next_ordinal is stale; saved 2
	 * with an ordinal-5 definition gives 6. A negative saved value is raised to 0.
	 */
	public DimensionCatalog(int nextOrdinal, Collection<DimensionDefinition> initial) {
		int highest = Math.max(0, nextOrdinal);
		for (DimensionDefinition definition : initial) {
			// A repeated id keeps the later definition.
			definitions.put(definition.id(), definition);
			highest = Math.max(highest, definition.ordinal() + 1);
		}
		this.nextOrdinal = highest;
	}

	/**
	 * Reserves the next creation ordinal.
	 *
	 * @return the reserved ordinal
	 */
	public int allocateOrdinal() {
		// Post-increment returns the current value; with nextOrdinal 3 this returns 3 and leaves
		// 4.
		return nextOrdinal++;
	}

	/** @return the ordinal the next allocation will return */
	public int peekOrdinal() {
		return nextOrdinal;
	}

	/**
	 * Adds a definition, keeping the ordinal counter above the definition's ordinal.
	 *
	 * @param definition the definition to store, keyed by its id
	 */
	public void put(DimensionDefinition definition) {
		definitions.put(definition.id(), definition);
		// Putting a definition with ordinal 9 into a catalog at 4 moves the counter to 10; it
		// never moves down.
		nextOrdinal = Math.max(nextOrdinal, definition.ordinal() + 1);
	}

	/** @return the definition for an id, if catalogued */
	public Optional<DimensionDefinition> get(Identifier id) {
		return Optional.ofNullable(definitions.get(id));
	}

	/** @return true if an id is currently catalogued */
	public boolean contains(Identifier id) {
		return definitions.containsKey(id);
	}

	/**
	 * Removes a definition.
	 *
	 * @param id the id to remove
	 * @return the removed definition, if it existed
	 */
	public Optional<DimensionDefinition> remove(Identifier id) {
		return Optional.ofNullable(definitions.remove(id));
	}

	/** @return an immutable snapshot of the definitions in insertion order */
	public List<DimensionDefinition> definitions() {
		return List.copyOf(definitions.values());
	}

	/** @return the catalogued definition count */
	public int size() {
		return definitions.size();
	}

	/** @return true if nothing is catalogued */
	public boolean isEmpty() {
		return definitions.isEmpty();
	}

	/** Empties the catalog. Ordinals keep counting up. */
	public void clear() {
		// nextOrdinal is left untouched, so ordinals are not reused after a clear.
		definitions.clear();
	}

	/** @return the definitions sorted by creation ordinal */
	public List<DimensionDefinition> byCreationOrder() {
		List<DimensionDefinition> sorted = new ArrayList<>(definitions.values());
		// Ties keep insertion order because List.sort is stable.
		sorted.sort((a, b) -> Integer.compare(a.ordinal(), b.ordinal()));
		return List.copyOf(sorted);
	}
}
