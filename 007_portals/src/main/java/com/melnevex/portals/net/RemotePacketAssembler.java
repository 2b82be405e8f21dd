/*
 * Rebuilds whole packets from RemoteWorldPacketPayload fragments while keeping memory bounded.
 * Each accept call first expires stale assemblies, then enforces revision order per dimension:
 * fragments of an older revision are dropped, and a newer revision discards pending assemblies of
 * older ones. Partial packets are keyed by dimension, revision and message id. Limits on assembly
 * count, total buffered bytes and per-packet size evict assemblies oldest-created first. All
 * public methods are synchronized on the instance, so the maps and the byte counter change only
 * under that lock.
 */
package com.melnevex.portals.net;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Bounded, revision-ordered reassembly of remote world packet fragments. */
public final class RemotePacketAssembler {
    public static final int MAX_ASSEMBLIES = 32;
    public static final int MAX_BUFFERED_BYTES = 16 * 1024 * 1024;
    /**
     * Fifteen seconds in nanoseconds, counted from the last fragment an assembly stored.
     */
    public static final long EXPIRY_NANOS = 15_000_000_000L;

    private final LongSupplier clock;
    /**
     * LinkedHashMap keeps insertion order, which removeOldest relies on to evict the
     * earliest-created assembly first.
     */
    private final Map<Key, Assembly> assemblies = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Integer> newestRevision = new HashMap<>();
    /**
     * Sum of the bytes held by all assemblies. Every removal path subtracts the removed assembly's
     * bytes to keep it in step.
     */
    private int bufferedBytes;

    public RemotePacketAssembler() {
        this(System::nanoTime);
    }

    /**
     * Accepts any clock, so expiry can be driven without real time passing.
     */
    RemotePacketAssembler(LongSupplier clock) {
        this.clock = clock;
    }

    public synchronized Optional<byte[]> accept(RemoteWorldPacketPayload payload) {
        if (payload == null) {
            return Optional.empty();
        }
        long now = clock.getAsLong();
        evictExpired(now);
        Integer newest = newestRevision.get(payload.dimension());
        if (newest != null && payload.revision() < newest) {
            return Optional.empty();
        }
        // Equal revisions fall through unchanged. Only a strictly newer revision replaces the
        // record and purges older assemblies of that dimension.
        if (newest == null || payload.revision() > newest) {
            newestRevision.put(payload.dimension(), payload.revision());
            removeOlder(payload.dimension(), payload.revision());
        }
        // A single-part payload is returned at once and is never buffered.
        if (payload.partCount() == 1) {
            return Optional.of(payload.packetBytes());
        }

        Key key = new Key(payload.dimension(), payload.revision(), payload.messageId());
        Assembly assembly = assemblies.get(key);
        // A fragment whose part count disagrees with the stored assembly invalidates the whole
        // message, so both are discarded.
        if (assembly != null && assembly.parts.length != payload.partCount()) {
            remove(key);
            return Optional.empty();
        }
        if (assembly == null) {
            makeRoomForAssembly();
            assembly = new Assembly(payload.partCount(), now);
            assemblies.put(key, assembly);
        }

        byte[] fragment = payload.packetBytes();
        byte[] previous = assembly.parts[payload.partIndex()];
        // An identical resend is ignored, but a different fragment for an already filled slot
        // discards the message.
        if (previous != null) {
            if (!Arrays.equals(previous, fragment)) {
                remove(key);
            }
            return Optional.empty();
        }
        if (assembly.bytes + fragment.length > RemoteWorldPacketPayload.MAX_PACKET_BYTES) {
            remove(key);
            return Optional.empty();
        }
        // When nothing else is left to free, eviction may remove this assembly too, and the
        // containsKey check detects that.
        makeRoomForBytes(fragment.length, key);
        if (!assemblies.containsKey(key)) {
            return Optional.empty();
        }
        assembly.parts[payload.partIndex()] = fragment;
        assembly.bytes += fragment.length;
        assembly.received++;
        assembly.lastUpdated = now;
        bufferedBytes += fragment.length;
        if (assembly.received != assembly.parts.length) {
            return Optional.empty();
        }

        // assembly.bytes equals the sum of the stored fragments, so the concatenation fills the
        // array exactly.
        byte[] complete = new byte[assembly.bytes];
        int cursor = 0;
        for (byte[] part : assembly.parts) {
            if (part == null) {
                return Optional.empty();
            }
            System.arraycopy(part, 0, complete, cursor, part.length);
            cursor += part.length;
        }
        // Removal also subtracts this packet's bytes from bufferedBytes.
        remove(key);
        return Optional.of(complete);
    }

    public synchronized void clear() {
        assemblies.clear();
        newestRevision.clear();
        bufferedBytes = 0;
    }

    public synchronized int bufferedBytes() {
        return bufferedBytes;
    }

    public synchronized int assemblyCount() {
        return assemblies.size();
    }

    private void evictExpired(long now) {
        Iterator<Map.Entry<Key, Assembly>> iterator = assemblies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Assembly> entry = iterator.next();
            if (now - entry.getValue().lastUpdated >= EXPIRY_NANOS) {
                bufferedBytes -= entry.getValue().bytes;
                iterator.remove();
            }
        }
    }

    private void removeOlder(ResourceKey<Level> dimension, int revision) {
        Iterator<Map.Entry<Key, Assembly>> iterator = assemblies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Assembly> entry = iterator.next();
            if (entry.getKey().dimension.equals(dimension) && entry.getKey().revision < revision) {
                bufferedBytes -= entry.getValue().bytes;
                iterator.remove();
            }
        }
    }

    private void makeRoomForAssembly() {
        while (assemblies.size() >= MAX_ASSEMBLIES) {
            removeOldest(null);
        }
    }

    private void makeRoomForBytes(int additional, Key protectedKey) {
        // Evicts other assemblies oldest first. If only the protected assembly remains and the
        // limit is still exceeded, that one is dropped as well.
        while (bufferedBytes + additional > MAX_BUFFERED_BYTES && !assemblies.isEmpty()) {
            if (!removeOldest(protectedKey)) {
                remove(protectedKey);
                return;
            }
        }
    }

    private boolean removeOldest(Key protectedKey) {
        Iterator<Map.Entry<Key, Assembly>> iterator = assemblies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Assembly> entry = iterator.next();
            if (!entry.getKey().equals(protectedKey)) {
                bufferedBytes -= entry.getValue().bytes;
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private void remove(Key key) {
        Assembly removed = assemblies.remove(key);
        if (removed != null) {
            bufferedBytes -= removed.bytes;
        }
    }

    private record Key(ResourceKey<Level> dimension, int revision, long messageId) {}

    private static final class Assembly {
        private final byte[][] parts;
        private int received;
        private int bytes;
        private long lastUpdated;

        private Assembly(int partCount, long now) {
            this.parts = new byte[partCount][];
            this.lastUpdated = now;
        }
    }
}
