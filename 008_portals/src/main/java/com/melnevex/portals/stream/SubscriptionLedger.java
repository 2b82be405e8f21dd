package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds, per subscriber, the chunk set that subscriber currently receives from here, and counts the
 * holders of every chunk.
 * <p>
 * The ledger is a pure function of the subscriptions it was told about. It owns no network, no level,
 * and no debounce.
 * <p>
 * {@link Canonical} sits in front of the holder map. Two subscribers whose positions map to the same
 * canonical chunk are therefore two holders of one chunk here.
 */
public final class SubscriptionLedger {
	/**
	 * Maps a chunk's <em>subscribed</em> position to the canonical position it is counted under.
	 */
	@FunctionalInterface
	public interface Canonical {
		Canonical IDENTITY = (dimension, packedChunkPos) -> packedChunkPos;

		long of(ResourceKeyLike dimension, long packedChunkPos);
	}

	/** One subscriber's claim on a chunk, under the position it subscribed with. */
	public record Holding(SubscriberKey subscriber, long label) {
	}

	private final Canonical canonical;

	public SubscriptionLedger() {
		this(Canonical.IDENTITY);
	}

	public SubscriptionLedger(Canonical canonical) {
		// A null canonical mapping counts as the identity.
		this.canonical = canonical == null ? Canonical.IDENTITY : canonical;
	}

	/** subscriber -> dimension -> (label -> canonical position), for {@link #heldBy} and deltas. */
	private final Map<SubscriberKey, Map<ResourceKeyLike, Map<Long, Long>>> held =
			new HashMap<>();

	/** dimension -> canonical position -> holders, for refcounting. A position present means someone holds it. */
	private final Map<ResourceKeyLike, Map<Long, List<Holding>>> holders = new HashMap<>();

	/** Identifies one subscriber. */
	public record SubscriberKey(String value) {
		public SubscriberKey {
			if (value == null || value.isBlank()) throw new IllegalArgumentException("subscriber key must not be blank");
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** A dimension, reduced to a key the ledger can compare without knowing Minecraft's type. */
	public record ResourceKeyLike(String value) {
		public ResourceKeyLike {
			if (value == null || value.isBlank()) throw new IllegalArgumentException("dimension key must not be blank");
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** The chunks that became held and the ones that stopped being held. */
	public record Diff(List<ChunkRef> added, List<ChunkRef> removed) {
		public static final Diff EMPTY = new Diff(List.of(), List.of());

		public boolean isEmpty() {
			return added.isEmpty() && removed.isEmpty();
		}

		/**
		 * A copy of the chunks that became held. A chunk already held by another subscriber is not in
		 * it.
		 */
		public List<ChunkRef> allAdded() {
			return List.copyOf(added);
		}
	}

	/** {@code (dimension, packedChunkPos)} — the unit every ledger operation is expressed in. */
	public record ChunkRef(ResourceKeyLike dimension, long packedPos) {
	}

	/**
	 * Record that {@code subscriber} wants {@code desiredChunks} in {@code dimension}.
	 * <p>
	 * Calling this again for the same subscriber, dimension, and chunk set changes nothing and returns
	 * an empty diff.
	 *
	 * @return the chunks that became held because of this change, and the ones that no longer are
	 */
	public Diff apply(SubscriberKey subscriber, ResourceKeyLike dimension,
	                  Set<Long> desiredChunks) {
		// Makes sure the subscriber's entry exists; it is removed again below if it ends up empty.
		Map<Long, Long> previous = held.computeIfAbsent(subscriber, k -> new HashMap<>())
				.getOrDefault(dimension, Map.of());

		Map<Long, Long> next = new HashMap<>();
		List<ChunkRef> added = new ArrayList<>();
		List<ChunkRef> removed = new ArrayList<>();

		// Labels are walked in sorted order so the added list comes out the same whatever order
		// the input set has.
		for (long label : new TreeSet<>(desiredChunks)) {
			Long known = previous.get(label);
			// A label already held keeps its earlier canonical position, even if canonical would
			// now give another one, so the holding taken earlier is the one later released.
			if (known != null) {
				// Already counted. Keeping the mapping also pins what THIS subscriber holds, so
				// changing the dereference below cannot leak a holding it no longer names.
				next.put(label, known);
				continue;
			}
			long chunk = canonical.of(dimension, label);
			next.put(label, chunk);
			// The chunk counts as added only when this is its first holder; another holder means
			// it was already streaming.
			if (increment(dimension, chunk, new Holding(subscriber, label))) {
				added.add(new ChunkRef(dimension, chunk));
			}
		}

		// Each holding is released under the canonical position it was counted under, not one
		// worked out again.
		for (Map.Entry<Long, Long> label : new TreeMap<>(previous).entrySet()) {
			if (next.containsKey(label.getKey())) continue;
			// The chunk is removed only when its last holder leaves.
			if (decrement(dimension, label.getValue(), new Holding(subscriber, label.getKey()))) {
				removed.add(new ChunkRef(dimension, label.getValue()));
			}
		}

		Map<ResourceKeyLike, Map<Long, Long>> perDimension = held.get(subscriber);
		// Empty maps are removed, so subscriberCount counts only subscribers that hold something.
		if (next.isEmpty()) perDimension.remove(dimension);
		else perDimension.put(dimension, next);
		if (perDimension.isEmpty()) held.remove(subscriber);

		return new Diff(added, removed);
	}

	/**
	 * Drop everything {@code subscriber} held.
	 *
	 * @return chunks that nobody holds any longer as a result
	 */
	public Diff release(SubscriberKey subscriber) {
		// A subscriber never applied, or already released, returns EMPTY.
		Map<ResourceKeyLike, Map<Long, Long>> perDimension = held.remove(subscriber);
		if (perDimension == null) return Diff.EMPTY;

		List<ChunkRef> removed = new ArrayList<>();
		for (Map.Entry<ResourceKeyLike, Map<Long, Long>> entry : perDimension.entrySet()) {
			for (Map.Entry<Long, Long> label : new TreeMap<>(entry.getValue()).entrySet()) {
				if (decrement(entry.getKey(), label.getValue(), new Holding(subscriber, label.getKey()))) {
					removed.add(new ChunkRef(entry.getKey(), label.getValue()));
				}
			}
		}
		return new Diff(List.of(), removed);
	}

	public int holdersOf(ResourceKeyLike dimension, long packedChunkPos) {
		// Takes the subscribed position and maps it through canonical first, unlike isHeld and
		// holdings, which take a canonical one.
		return holdings(dimension, canonical.of(dimension, packedChunkPos)).size();
	}

	/** Whether anything in the ledger holds {@code canonicalChunkPos} in {@code dimension}. */
	public boolean isHeld(ResourceKeyLike dimension, long canonicalChunkPos) {
		Map<Long, List<Holding>> perChunk = holders.get(dimension);
		return perChunk != null && perChunk.containsKey(canonicalChunkPos);
	}

	/** Who is holding a chunk, in the order they asked for it. */
	public List<Holding> holdings(ResourceKeyLike dimension, long canonicalChunkPos) {
		Map<Long, List<Holding>> perChunk = holders.get(dimension);
		List<Holding> holdings = perChunk == null ? null : perChunk.get(canonicalChunkPos);
		// The view reads through to the live list, so it changes as holders come and go.
		return holdings == null ? List.of() : Collections.unmodifiableList(holdings);
	}

	/** Subscriber positions — the labels given to {@link #apply}, not the canonical ones. */
	public Set<Long> heldBy(SubscriberKey subscriber, ResourceKeyLike dimension) {
		Map<ResourceKeyLike, Map<Long, Long>> perDimension = held.get(subscriber);
		if (perDimension == null) return Set.of();
		Map<Long, Long> labels = perDimension.get(dimension);
		// A live read-only view of this subscriber's labels, not a copy.
		return labels == null ? Set.of() : Collections.unmodifiableSet(labels.keySet());
	}

	/** The union of everything anyone holds, by canonical position. */
	public Set<ChunkRef> allHeld() {
		Set<ChunkRef> result = new HashSet<>();
		for (Map.Entry<ResourceKeyLike, Map<Long, List<Holding>>> entry : holders.entrySet()) {
			for (long chunk : entry.getValue().keySet()) {
				result.add(new ChunkRef(entry.getKey(), chunk));
			}
		}
		return result;
	}

	public int subscriberCount() {
		return held.size();
	}

	public int heldChunkCount() {
		int n = 0;
		for (Map<Long, List<Holding>> perChunk : holders.values()) {
			n += perChunk.size();
		}
		return n;
	}

	public void clear() {
		held.clear();
		holders.clear();
	}

	private boolean increment(ResourceKeyLike dimension, long chunk, Holding who) {
		// Holders are kept in a list, so one subscriber holds a canonical chunk once for each
		// label that maps to it.
		List<Holding> holders = this.holders.computeIfAbsent(dimension, k -> new HashMap<>())
				.computeIfAbsent(chunk, k -> new ArrayList<>(1));
		holders.add(who);
		// Size 1 after adding means the chunk was not held before this call.
		return holders.size() == 1;
	}

	private boolean decrement(ResourceKeyLike dimension, long chunk, Holding who) {
		Map<Long, List<Holding>> perChunk = holders.get(dimension);
		List<Holding> holders = perChunk == null ? null : perChunk.get(chunk);
		// Removes only the exact subscriber and label pair; a holding that is not there changes
		// nothing and reports false.
		if (holders == null || !holders.remove(who)) return false;
		if (!holders.isEmpty()) return false;

		// Empty entries are removed so that a present key always means the chunk is held, which
		// isHeld and allHeld rely on.
		perChunk.remove(chunk);
		if (perChunk.isEmpty()) this.holders.remove(dimension);
		return true;
	}
}
