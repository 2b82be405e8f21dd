/*
 * Events are added by sifting up from the end and removed by sifting the last element down from
 * the root, with the array doubling when full. shiftNodeEvents empties the heap and re-adds each
 * event: action events unchanged, live node events moved forward by a fixed offset, and node
 * events whose gen no longer matches their node's gen dropped. A power event makes it throw
 * instead. actions and nextActionTick only scan the array and leave the heap as it is.
 */
package com.melnevex.tech.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A binary min-heap of events ordered by {@code (tick, key, seq)}.
 */
final class EventQueue {
    /**
     * kind holds CYCLE, ACTION or POWER; gen is compared with node.gen in shiftNodeEvents to tell
     * a live node event from a stale one.
     */
    record Event(long tick, long key, long seq, int kind, int gen, @Nullable Node node, @Nullable Action action) {}

    static final int CYCLE = 1;
    static final int ACTION = 2;
    // A power-net event.
    static final int POWER = 3;

    private Event[] heap = new Event[32];
    private int size;

    boolean isEmpty() {
        return size == 0;
    }

    int size() {
        return size;
    }

    long peekTick() {
        return size == 0 ? Long.MAX_VALUE : heap[0].tick;
    }

    /**
     * Unlike peekTick, this has no empty case, so callers check isEmpty first.
     */
    long peekKey() {
        return heap[0].key;
    }

    void add(Event e) {
        if (size == heap.length) {
            // The capacity doubles, so the 33rd add grows the array from 32 to 64 slots.
            heap = Arrays.copyOf(heap, size * 2);
        }
        // Parents that e comes before move down one level into the hole, and e is written once
        // where the hole stops.
        int i = size++;
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            if (!before(e, heap[parent])) {
                break;
            }
            heap[i] = heap[parent];
            i = parent;
        }
        heap[i] = e;
    }

    /**
     * Callers must check isEmpty first, since an empty queue reaches index -1 here.
     */
    Event poll() {
        Event top = heap[0];
        Event last = heap[--size];
        heap[size] = null;
        if (size > 0) {
            int i = 0;
            while (true) {
                int child = 2 * i + 1;
                if (child >= size) {
                    break;
                }
                // Taking the earlier of the two children keeps every parent before both of its
                // children.
                if (child + 1 < size && before(heap[child + 1], heap[child])) {
                    child++;
                }
                if (!before(heap[child], last)) {
                    break;
                }
                heap[i] = heap[child];
                i = child;
            }
            heap[i] = last;
        }
        return top;
    }

    /** Shifts every live node event by {@code by} ticks; action events stay, stale node events are dropped. */
    void shiftNodeEvents(long by) {
        // The heap is copied and cleared so each add rebuilds the order. Each event keeps its seq,
        // so ties on the same tick and key keep their relative order.
        Event[] all = Arrays.copyOf(heap, size);
        Arrays.fill(heap, 0, size, null);
        size = 0;
        for (Event e : all) {
            if (e.kind == ACTION) {
                add(e);
            } else if (e.kind == POWER) {
                // Power events cannot be shifted.
                throw new IllegalStateException("a site with a wire net never jumps whole periods");
            } else if (e.gen == e.node.gen) {
                // A cycle event at tick 40 shifted by 100 becomes due at tick 140 with the same
                // key and seq.
                add(new Event(e.tick + by, e.key, e.seq, e.kind, e.gen, e.node, null));
            }
        }
    }

    /** All action events, in firing order; the queue itself is untouched. */
    List<Event> actions() {
        List<Event> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (heap[i].kind == ACTION) {
                out.add(heap[i]);
            }
        }
        // Array order is only a partial heap order, so the list is sorted with the heap's own
        // comparison.
        out.sort((a, b) -> before(a, b) ? -1 : before(b, a) ? 1 : 0);
        return out;
    }

    long nextActionTick() {
        long t = Long.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            if (heap[i].kind == ACTION && heap[i].tick < t) {
                t = heap[i].tick;
            }
        }
        return t;
    }

    /**
     * Tick decides first, then key, then seq. For example, tick 10 with key 7 fires before tick 10
     * with key 9.
     */
    static boolean before(Event a, Event b) {
        if (a.tick != b.tick) {
            return a.tick < b.tick;
        }
        if (a.key != b.key) {
            return a.key < b.key;
        }
        return a.seq < b.seq;
    }
}
