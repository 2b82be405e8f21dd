package com.melnevex.portals.dim;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks, per key, the tick since which it has been continuously idle. Used by
 * {@link LazyDimensions}, kept free of any server state.
 *
 * <ul>
 *   <li>{@link #observe} records whether a key was just seen idle;
 *   <li>{@link #forget} drops a key's clock;
 *   <li>{@link #retain} drops every key not in the given set.
 * </ul>
 */
final class IdleClock<K> {

    private final Map<K, Long> idleSince = new HashMap<>();

    /**
     * Records what has just been seen of one key, at tick {@code now}, and returns how long it has
     * been idle. Returns {@code 0} and drops the key's clock when it is not idle.
     */
    long observe(K key, boolean idle, long now) {
        if (!idle) {
            idleSince.remove(key);
            return 0L;
        }
        // The first idle observation stores now and so returns 0; the idle span grows only while
        // every later observation is idle too.
        return now - idleSince.computeIfAbsent(key, k -> now);
    }

    /** How long {@code key} has been idle at {@code now}, or {@code -1} if it is not being timed. */
    long idleTicks(K key, long now) {
        Long since = idleSince.get(key);
        return since == null ? -1L : now - since;
    }

    /** Drops the clock for this key; the next idle observation starts it again. */
    void forget(K key) {
        idleSince.remove(key);
    }

    /** Forgets every key that is not listed. */
    void retain(Set<K> live) {
        // Removing through the key set view drops those entries from the map itself.
        idleSince.keySet().retainAll(live);
    }

    void clear() {
        idleSince.clear();
    }
}
