/*
 * Pools render targets in buckets keyed by their stored width and height. A released target is
 * reused only after a set number of frames has passed, and only for a request of exactly its size.
 * acquire rounds sizes up to a multiple of SIZE_STEP before the lookup, while acquireExact uses
 * them as given; both allocate through the Allocator on a miss. release parks a target stamped
 * with the current frame. pin keeps a live target out of reuse, and trim and freeAll hand targets
 * back to the allocator.
 */
package com.melnevex.portals.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PortalRenderTargetPool<T> {
    public static final int SIZE_STEP = 16;

    private final Allocator<T> allocator;
    private final int framesInFlight;
    /**
     * Buckets are keyed by key(width, height). Each list is in release order, oldest first,
     * because release appends with the current frame.
     */
    private final Map<Long, List<Entry<T>>> free = new HashMap<>();
    private final Map<T, Entry<T>> live = new IdentityHashMap<>();
    /**
     * A list compared with equals, unlike the identity-keyed live map; contains and remove are
     * linear in the number of pins.
     */
    private final List<T> pinned = new ArrayList<>();
    private long frame;
    private long totalAllocations;
    private long totalReuses;
    private long totalFrees;

    public interface Allocator<T> {
        T allocate(int width, int height);
        void free(T target);
    }

    private static final class Entry<T> {
        final T target;
        final int width;
        final int height;
        final long quantised;
        long releasedAtFrame;

        Entry(final T target, final int width, final int height, final long releasedAtFrame, final long quantised) {
            this.target = target;
            this.width = width;
            this.height = height;
            this.releasedAtFrame = releasedAtFrame;
            this.quantised = quantised;
        }
    }

    /**
     * @param framesInFlight a target is only reused after this many
     * {@link #beginFrame()} calls have passed since its release.
     */
    public PortalRenderTargetPool(final Allocator<T> allocator, final int framesInFlight) {
        if (allocator == null) {
            throw new IllegalArgumentException("allocator must not be null");
        }
        if (framesInFlight < 1) {
            throw new IllegalArgumentException("framesInFlight must be at least 1");
        }
        this.allocator = allocator;
        this.framesInFlight = framesInFlight;
    }

    /** Advances the pool clock. Call once per frame, before acquiring targets. */
    public void beginFrame() {
        frame++;
    }

    /**
     * Returns a target at least as large as requested. Sizes are rounded up to
     * a multiple of {@link #SIZE_STEP}.
     */
    public T acquire(final int width, final int height) {
        final int quantisedW = quantise(width);
        final int quantisedH = quantise(height);
        return acquireSized(quantisedW, quantisedH);
    }

    /** Acquires a target of exactly the requested size. */
    public T acquireExact(final int width, final int height) {
        // Sizes below 1 become 1 and are not rounded, so acquireExact(100, 50) uses the 100x50
        // bucket while acquire(100, 50) uses the 112x64 bucket.
        return acquireSized(Math.max(1, width), Math.max(1, height));
    }

    private T acquireSized(final int quantisedW, final int quantisedH) {
        final long key = key(quantisedW, quantisedH);
        final List<Entry<T>> bucket = free.get(key);
        if (bucket != null) {
            // Scans newest first, so the most recently parked eligible target is reused.
            for (int i = bucket.size() - 1; i >= 0; i--) {
                final Entry<T> entry = bucket.get(i);
                // Skips targets that are pinned or were released fewer than framesInFlight frames
                // ago; with framesInFlight 3, a target released at frame 10 is reusable from frame
                // 13.
                if (frame - entry.releasedAtFrame < framesInFlight || pinned.contains(entry.target)) {
                    continue;
                }
                bucket.remove(i);
                live.put(entry.target, entry);
                totalReuses++;
                return entry.target;
            }
        }

        final T target = allocator.allocate(quantisedW, quantisedH);
        // The release frame of 0 is overwritten when release builds the parked entry.
        live.put(target, new Entry<>(target, quantisedW, quantisedH, 0L, key));
        totalAllocations++;
        return target;
    }

    /**
     * Returns a target to the pool; it becomes reusable once framesInFlight
     * frames have passed. Targets this pool does not own are ignored.
     */
    public void release(final T target) {
        final Entry<T> entry = live.remove(target);
        if (entry == null) {
            return;
        }
        // Releasing drops any pin, so a parked target starts unpinned.
        pinned.remove(target);
        // A fresh entry carries the release frame, and the live entry is discarded.
        final Entry<T> parked = new Entry<>(entry.target, entry.width, entry.height, frame, entry.quantised);
        free.computeIfAbsent(entry.quantised, unused -> new ArrayList<>()).add(parked);
        totalFrees++;
    }

    /** Excludes a live target from reuse. */
    public void pin(final T target) {
        // Only live targets can be pinned, and each at most once.
        if (live.containsKey(target) && !pinned.contains(target)) {
            pinned.add(target);
        }
    }

    /** Makes a pinned target eligible for reuse again. It must be released separately. */
    public void unpin(final T target) {
        pinned.remove(target);
    }

    public boolean isPinned(final T target) {
        return pinned.contains(target);
    }

    /**
     * Returns 0 for targets that are not live, parked ones included.
     */
    public int widthOf(final T target) {
        final Entry<T> entry = live.get(target);
        return entry == null ? 0 : entry.width;
    }

    public int heightOf(final T target) {
        final Entry<T> entry = live.get(target);
        return entry == null ? 0 : entry.height;
    }

    public int liveCount() {
        return live.size();
    }

    public int parkedCount() {
        int total = 0;
        for (final List<Entry<T>> bucket : free.values()) {
            total += bucket.size();
        }
        return total;
    }

    public long totalAllocations() {
        return totalAllocations;
    }

    public long totalReuses() {
        return totalReuses;
    }

    public long totalFrees() {
        return totalFrees;
    }

    /** Frees every owned target, parked or live. */
    public void freeAll() {
        // Frees parked targets, then live ones; afterwards release ignores any target handed out
        // earlier, because live is empty.
        for (final List<Entry<T>> bucket : free.values()) {
            for (final Entry<T> entry : bucket) {
                allocator.free(entry.target);
            }
        }
        for (final Entry<T> entry : live.values()) {
            allocator.free(entry.target);
        }
        free.clear();
        live.clear();
        pinned.clear();
    }

    /**
     * Frees the oldest parked targets beyond keepPerBucket in each bucket,
     * stopping at the first one still within framesInFlight.
     */
    public int trim(final int keepPerBucket) {
        int removed = 0;
        for (final Map.Entry<Long, List<Entry<T>>> bucket : free.entrySet()) {
            final List<Entry<T>> entries = bucket.getValue();
            // Removes from the front, where the oldest release sits. It stops at the first entry
            // still too young, since every later entry was released no earlier. Buckets emptied
            // here stay in the map.
            while (entries.size() > keepPerBucket) {
                final Entry<T> entry = entries.get(0);
                if (frame - entry.releasedAtFrame < framesInFlight) {
                    break;
                }
                entries.remove(0);
                allocator.free(entry.target);
                removed++;
            }
        }
        return removed;
    }

    public Optional<T> describe(final T target) {
        return Optional.ofNullable(live.get(target)).map(entry -> entry.target);
    }

    private static int quantise(final int value) {
        final int safe = Math.max(1, value);
        // Rounds up: 100 gives (100 + 15) / 16 = 7, and 7 times 16 = 112; 0 or a negative value
        // becomes 1, which rounds to 16.
        return ((safe + SIZE_STEP - 1) / SIZE_STEP) * SIZE_STEP;
    }

    private static long key(final int width, final int height) {
        // Packs the width into the high 32 bits and the height into the low 32; the mask stops a
        // negative height from sign-extending over the width bits.
        return ((long) width << 32) | (height & 0xFFFFFFFFL);
    }
}
