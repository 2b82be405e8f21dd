/*
 * Pools values from a caller-supplied allocator and hands a released value out again only after a
 * set number of frames has passed since its release. beginFrame advances a frame counter. acquire
 * takes the newest parked value that is old enough, or allocates a new one. release moves a value
 * from the live map to the parked list, stamped with the current frame. freeAll returns every
 * owned value to the allocator. Ownership is tracked by reference identity, not equals.
 */
package com.melnevex.portals.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PortalProjectionLease<T> {
    private final Allocator<T> allocator;
    private final int framesInFlight;
    private final List<Slot<T>> parked = new ArrayList<>();
    /**
     * Keyed by identity, so two equal but distinct values are tracked separately; a value absent
     * from this map is not owned by the lease.
     */
    private final Map<T, Slot<T>> live = new IdentityHashMap<>();
    private long frame;
    private long totalAllocations;
    private long totalReuses;

    public interface Allocator<T> {
        T allocate();
        void free(T value);
    }

    public PortalProjectionLease(Allocator<T> allocator, int framesInFlight) {
        this.allocator = Objects.requireNonNull(allocator, "allocator");
        if (framesInFlight < 1) {
            throw new IllegalArgumentException("framesInFlight must be at least 1");
        }
        this.framesInFlight = framesInFlight;
    }

    /**
     * Adapts a supplier and consumer pair into an Allocator so callers can pass lambdas.
     */
    public PortalProjectionLease(Supplier<T> allocate, Consumer<T> free, int framesInFlight) {
        this(new Allocator<>() {
            @Override
            public T allocate() {
                return allocate.get();
            }

            @Override
            public void free(T value) {
                free.accept(value);
            }
        }, framesInFlight);
    }

    /** Advances the recycle clock. Call once per frame, before acquiring values. */
    public void beginFrame() {
        frame++;
    }

    /** Reuses a value released at least framesInFlight frames ago, or allocates a new one. */
    public T acquire() {
        // Scans from the end, so the most recently parked eligible value is reused first. With
        // framesInFlight 2, a value released at frame 5 fails the test at frame 6 (difference 1)
        // and passes at frame 7.
        for (int i = parked.size() - 1; i >= 0; i--) {
            Slot<T> slot = parked.get(i);
            if (frame - slot.releasedAtFrame >= framesInFlight) {
                parked.remove(i);
                live.put(slot.value, slot);
                totalReuses++;
                return slot.value;
            }
        }
        T value = allocator.allocate();
        // The release frame of 0 is only a placeholder; release overwrites it before the slot is
        // parked.
        live.put(value, new Slot<>(value, 0L));
        totalAllocations++;
        return value;
    }

    /** Returns a value to the pool; values this lease does not own are ignored. */
    public void release(T value) {
        // Removing from live first makes a second release of the same value a no-op, so it cannot
        // be parked twice.
        Slot<T> slot = live.remove(value);
        if (slot == null) {
            return;
        }
        // Stamping the current frame starts the countdown that acquire compares against
        // framesInFlight.
        slot.releasedAtFrame = frame;
        parked.add(slot);
    }

    public int liveCount() {
        return live.size();
    }

    public int parkedCount() {
        return parked.size();
    }

    public long totalAllocations() {
        return totalAllocations;
    }

    public long totalReuses() {
        return totalReuses;
    }

    /** Frees every owned value, parked or live. */
    public void freeAll() {
        // Frees parked values first, then live ones; afterwards release ignores any value handed
        // out earlier, since live is empty.
        for (Slot<T> slot : parked) {
            allocator.free(slot.value);
        }
        for (Slot<T> slot : live.values()) {
            allocator.free(slot.value);
        }
        parked.clear();
        live.clear();
    }

    private static final class Slot<T> {
        final T value;
        long releasedAtFrame;

        Slot(T value, long releasedAtFrame) {
            this.value = value;
            this.releasedAtFrame = releasedAtFrame;
        }
    }
}
