/*
 * Tracks, per sender object compared by identity, which chunks a client already holds across a
 * teleport. begin opens a Capture; while it is teleporting interceptForget swallows forgets and
 * interceptQueue adopts queued chunks the client holds. finish ends the teleport, marks held
 * chunks still in view adoptable for ADOPT_MILLIS and starts a PACE_MILLIS pacing window. All
 * state lives in two static maps that clear empties.
 */
package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

public final class SeamlessChunkHandoff {

    static final long PACE_MILLIS = 5000L;

    static final long ADOPT_MILLIS = 10000L;

    private static final Map<Object, Capture> BY_SENDER = new IdentityHashMap<>();

    private static final Map<Object, Long> PACED_UNTIL = new IdentityHashMap<>();

    private SeamlessChunkHandoff() {
    }

    public record Split(List<Long> kept, List<Long> dropped) {
        public Split {
            kept = List.copyOf(kept);
            dropped = List.copyOf(dropped);
        }
    }

    /**
     * Duplicates are removed keeping first order; released [3,5,3] with wanted {5} gives kept [5]
     * and dropped [3].
     */
    public static Split split(Collection<Long> released, Set<Long> wanted) {
        List<Long> kept = new ArrayList<>();
        List<Long> dropped = new ArrayList<>();
        for (long chunk : new LinkedHashSet<>(released)) {
            (wanted.contains(chunk) ? kept : dropped).add(chunk);
        }
        return new Split(kept, dropped);
    }

    public static Capture begin(Object sender, Collection<Long> clientHolds,
                                Consumer<Object> onAdopted) {
        Capture capture = new Capture(sender, clientHolds, onAdopted);
        // A new begin replaces the sender's earlier capture; if that one had finished, its
        // unadopted adoptable chunks become released in the new one.
        Capture previous = BY_SENDER.put(sender, capture);
        if (previous != null && !previous.teleporting) {
            capture.released.addAll(previous.adoptable);
        }
        return capture;
    }

    public static Set<Long> finish(Capture capture, LongPredicate inView) {
        return finish(capture, inView, System.currentTimeMillis());
    }

    static Set<Long> finish(Capture capture, LongPredicate inView, long nowMillis) {
        capture.teleporting = false;
        for (long chunk : capture.clientHolds) {
            if (!capture.adopted.contains(chunk) && inView.test(chunk)) {
                capture.adoptable.add(chunk);
            }
        }
        // With now at 1000, late adoption runs until 11000 and pacing until 6000.
        capture.adoptUntil = nowMillis + ADOPT_MILLIS;
        PACED_UNTIL.put(capture.sender, nowMillis + PACE_MILLIS);
        Set<Long> stillInView = new LinkedHashSet<>(capture.adopted);
        stillInView.addAll(capture.adoptable);
        return stillInView;
    }

    public static void abandon(Capture capture) {
        // The two-argument remove drops the mapping only if it is still this capture, so a newer
        // begin is left intact.
        BY_SENDER.remove(capture.sender, capture);
    }

    public static boolean interceptForget(Object sender, long chunk, LongPredicate removePending) {
        return interceptForget(sender, chunk, removePending, System.currentTimeMillis());
    }

    static boolean interceptForget(Object sender, long chunk, LongPredicate removePending, long nowMillis) {
        Capture capture = active(sender, nowMillis);
        if (capture == null) return false;
        // While teleporting every forget is swallowed, and the chunk is recorded as released
        // unless removePending reports it was only pending.
        if (capture.teleporting) {
            if (!removePending.test(chunk)) capture.released.add(chunk);
            return true;
        }
        capture.adoptable.remove(chunk);
        return false;
    }

    public static boolean interceptQueue(Object sender, long chunk, Object chunkObject) {
        return interceptQueue(sender, chunk, chunkObject, System.currentTimeMillis());
    }

    static boolean interceptQueue(Object sender, long chunk, Object chunkObject, long nowMillis) {
        Capture capture = active(sender, nowMillis);
        if (capture == null) return false;

        // During the teleport a client-held chunk adopts once and a repeat queue of it is still
        // suppressed; after finish a chunk adopts only if still adoptable, which consumes it.
        boolean adopt = capture.teleporting
                ? capture.clientHolds.contains(chunk) && capture.adopted.add(chunk)
                : capture.adoptable.remove(chunk);
        if (!adopt) {
            return capture.teleporting && capture.adopted.contains(chunk);
        }
        if (!capture.teleporting) capture.adopted.add(chunk);
        capture.onAdopted.accept(chunkObject);
        return true;
    }

    public static boolean pacing(Object sender) {
        return pacing(sender, System.currentTimeMillis());
    }

    static boolean pacing(Object sender, long nowMillis) {
        // Expired entries are purged on each query; an entry ending exactly at now counts as
        // expired.
        PACED_UNTIL.values().removeIf(until -> until <= nowMillis);
        return PACED_UNTIL.containsKey(sender);
    }

    public static void clear() {
        BY_SENDER.clear();
        PACED_UNTIL.clear();
    }

    private static Capture active(Object sender, long nowMillis) {
        Capture capture = BY_SENDER.get(sender);
        // A teleporting capture never expires; a finished one is dropped on the first call after
        // adoptUntil.
        if (capture != null && !capture.teleporting && nowMillis > capture.adoptUntil) {
            BY_SENDER.remove(sender);
            return null;
        }
        return capture;
    }

    public static final class Capture {
        private final Object sender;
        private final Set<Long> clientHolds;
        private final Consumer<Object> onAdopted;
        private final LinkedHashSet<Long> released = new LinkedHashSet<>();
        private final LinkedHashSet<Long> adopted = new LinkedHashSet<>();
        private final LinkedHashSet<Long> adoptable = new LinkedHashSet<>();
        private boolean teleporting = true;
        private long adoptUntil = Long.MAX_VALUE;

        private Capture(Object sender, Collection<Long> clientHolds,
                        Consumer<Object> onAdopted) {
            this.sender = sender;
            this.clientHolds = Set.copyOf(clientHolds);
            this.onAdopted = onAdopted;
        }

        public Set<Long> releasedChunks() {
            return Set.copyOf(released);
        }

        public Set<Long> adoptedChunks() {
            return Set.copyOf(adopted);
        }

        public Set<Long> adoptableChunks() {
            return Set.copyOf(adoptable);
        }
    }
}
