/*
 * Reference-counts chunk holds per dimension across subscribers. held stores each subscriber's
 * desired set per dimension and refCounts how many subscribers hold each chunk; apply and release
 * report only chunks whose count crosses between zero and one, which callers turn into ticket
 * changes. Empty sets, dimensions and subscribers are pruned as they empty.
 */
package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class SubscriptionLedger {

    /**
     * Null or blank values are rejected, and toString gives the raw value.
     */
    public record SubscriberKey(String value) {
        public SubscriberKey {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("subscriber key must not be blank");
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Stand-in for a dimension resource key ("namespace:path"). */
    public record ResourceKeyLike(String value) {
        public ResourceKeyLike {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("dimension key must not be blank");
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * added and removed hold only global zero-to-one and one-to-zero transitions, each list in
     * ascending chunk order per dimension.
     */
    public record Diff(List<ChunkRef> added, List<ChunkRef> removed) {
        public static final Diff EMPTY = new Diff(List.of(), List.of());

        public boolean isEmpty() {
            return added.isEmpty() && removed.isEmpty();
        }

        public List<ChunkRef> allAdded() {
            return List.copyOf(added);
        }
    }

    public record ChunkRef(ResourceKeyLike dimension, long packedPos) {}

    private final Map<SubscriberKey, Map<ResourceKeyLike, Set<Long>>> held = new HashMap<>();

    /**
     * A chunk leaves its map when its count reaches zero, and a dimension leaves when it has no
     * chunks.
     */
    private final Map<ResourceKeyLike, Map<Long, Integer>> refCounts = new HashMap<>();

    public Diff apply(SubscriberKey subscriber, ResourceKeyLike dimension, Set<Long> desiredChunks) {
        Map<ResourceKeyLike, Set<Long>> perDim =
                held.computeIfAbsent(subscriber, id -> new HashMap<>());
        Set<Long> currentlyHeld = perDim.getOrDefault(dimension, Set.of());
        Set<Long> desired = new HashSet<>(desiredChunks);

        List<ChunkRef> added = new ArrayList<>();
        List<ChunkRef> removed = new ArrayList<>();

        // Sorted iteration makes diff order deterministic. Example: A holds {5} and B applies
        // {5,6}: 5 rises to 2 and is not reported, 6 rises to 1 and is added.
        for (long pos : new TreeSet<>(desired)) {
            if (!currentlyHeld.contains(pos) && increment(dimension, pos)) {
                added.add(new ChunkRef(dimension, pos));
            }
        }
        // Continuing the example, if A then applies an empty set, 5 falls to 1 and nothing is
        // removed.
        for (long pos : new TreeSet<>(currentlyHeld)) {
            if (!desired.contains(pos) && decrement(dimension, pos)) {
                removed.add(new ChunkRef(dimension, pos));
            }
        }

        Map<ResourceKeyLike, Set<Long>> forMutation = held.get(subscriber);
        // An empty set removes the dimension and a subscriber with none left is removed, so
        // subscriberCount counts only subscribers holding chunks.
        if (desired.isEmpty()) {
            forMutation.remove(dimension);
        } else {
            forMutation.put(dimension, desired);
        }
        if (forMutation.isEmpty()) held.remove(subscriber);

        return new Diff(added, removed);
    }

    public Diff release(SubscriberKey subscriber) {
        // Removing first makes a second release of the same subscriber return EMPTY.
        Map<ResourceKeyLike, Set<Long>> perDim = held.remove(subscriber);
        if (perDim == null) return Diff.EMPTY;
        List<ChunkRef> removed = new ArrayList<>();
        for (Map.Entry<ResourceKeyLike, Set<Long>> entry : perDim.entrySet()) {
            for (long pos : new TreeSet<>(entry.getValue())) {
                if (decrement(entry.getKey(), pos)) {
                    removed.add(new ChunkRef(entry.getKey(), pos));
                }
            }
        }
        return new Diff(List.of(), removed);
    }

    public int holdersOf(ResourceKeyLike dimension, long packedChunkPos) {
        Map<Long, Integer> perDim = refCounts.get(dimension);
        return perDim == null
                ? 0
                : perDim.getOrDefault(packedChunkPos, 0);
    }

    public Set<Long> heldBy(SubscriberKey subscriber, ResourceKeyLike dimension) {
        Map<ResourceKeyLike, Set<Long>> perDim = held.get(subscriber);
        if (perDim == null) return Set.of();
        return Set.copyOf(perDim.getOrDefault(dimension, Set.of()));
    }

    public Set<ChunkRef> allHeld() {
        Set<ChunkRef> out = new HashSet<>();
        for (Map.Entry<ResourceKeyLike, Map<Long, Integer>> entry : refCounts.entrySet()) {
            for (Map.Entry<Long, Integer> chunk : entry.getValue().entrySet()) {
                if (chunk.getValue() > 0) {
                    out.add(new ChunkRef(entry.getKey(), chunk.getKey()));
                }
            }
        }
        return out;
    }

    public int subscriberCount() {
        return held.size();
    }

    /**
     * Each chunk counts once however many subscribers hold it.
     */
    public int heldChunkCount() {
        int count = 0;
        for (Map<Long, Integer> perDim : refCounts.values()) {
            for (int refs : perDim.values()) {
                if (refs > 0) count++;
            }
        }
        return count;
    }

    public void clear() {
        held.clear();
        refCounts.clear();
    }

    private boolean increment(ResourceKeyLike dimension, long pos) {
        Map<Long, Integer> perDim = refCounts.computeIfAbsent(dimension, id -> new HashMap<>());
        Integer current = perDim.get(pos);
        // A missing or non-positive count restarts at one and is reported as a new hold.
        if (current == null || current <= 0) {
            perDim.put(pos, 1);
            return true;
        }
        perDim.put(pos, current + 1);
        return false;
    }

    private boolean decrement(ResourceKeyLike dimension, long pos) {
        Map<Long, Integer> perDim = refCounts.get(dimension);
        if (perDim == null) return false;
        Integer current = perDim.get(pos);
        if (current == null || current <= 0) return false;
        // The last holder removes the entry and prunes an empty dimension map; unknown chunks
        // report false.
        if (current == 1) {
            perDim.remove(pos);
            if (perDim.isEmpty()) refCounts.remove(dimension);
            return true;
        }
        perDim.put(pos, current - 1);
        return false;
    }
}
