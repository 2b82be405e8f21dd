package com.melnevex.core.light;

/**
 * A growable ring buffer of {@code (node, data)} pairs of longs.
 */
final class LongQueue {

    /**
     * Capacity must stay a power of two: every index is masked with length - 1.
     */
    private long[] ring = new long[1024];
    // Two words per item, power-of-two capacity.
    private int head;
    private int tail;

    boolean isEmpty() {
        return head == tail;
    }

    /** Items currently held. */
    int size() {
        // Masking keeps the word count right after tail wraps below head; shifting by one turns
        // words into pairs.
        return ((tail - head) & (ring.length - 1)) >> 1;
    }

    void add(long node, long data) {
        long[] r = ring;
        r[tail] = node;
        r[tail + 1] = data;
        // The ring is never left full: when tail catches head it grows at once, so head == tail
        // always means empty.
        tail = (tail + 2) & (r.length - 1);
        if (tail == head) {
            grow();
        }
    }

    long peekNode() {
        // Only meaningful when not empty; an empty queue returns a stale or zero word.
        return ring[head];
    }

    long peekData() {
        return ring[head + 1];
    }

    void pop() {
        // Does not check for empty; popping an empty queue moves head past tail and corrupts size.
        head = (head + 2) & (ring.length - 1);
    }

    void clear() {
        head = tail = 0;
    }

    /** The {@code i}-th held node, 0 is the next to pop. */
    long node(int i) {
        // i must be below size(); larger values wrap onto stale words without error.
        return ring[(head + 2 * i) & (ring.length - 1)];
    }

    long data(int i) {
        return ring[(head + 2 * i + 1) & (ring.length - 1)];
    }

    private void grow() {
        long[] old = ring;
        // A doubled length stays a power of two.
        long[] next = new long[old.length * 2];
        // Unwrap while copying: afterwards head is 0 and tail is the old occupancy.
        int firstPart = old.length - head;
        System.arraycopy(old, head, next, 0, firstPart);
        System.arraycopy(old, 0, next, firstPart, head);
        head = 0;
        // Grow runs only when the ring is full, so the old occupancy is the whole old array.
        tail = old.length;
        ring = next;
    }
}
