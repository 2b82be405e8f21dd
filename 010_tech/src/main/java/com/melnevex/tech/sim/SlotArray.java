package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A node's stored slots in two parallel arrays — plain indexed reads. {@code grow} and
 * {@code shrink} go through {@link #set}.
 */
final class SlotArray {
    private String[] items;
    private int[]    counts;

    SlotArray(int size) {
        items  = new String[size];
        counts = new int[size];
    }

    int size() { return items.length; }

    @Nullable String item(int slot) { return items[slot]; }
    int count(int slot) { return counts[slot]; }
    boolean isEmpty(int slot) { return counts[slot] == 0; }

    /** Set a slot outright; a null item or a count of zero or less empties it. */
    void set(int slot, @Nullable String item, int count) {
        // An empty slot always holds a null item and a count of zero, so isEmpty and item agree.
        if (item == null || count <= 0) {
            items[slot]  = null;
            counts[slot] = 0;
        } else {
            items[slot]  = item;
            counts[slot] = count;
        }
    }

    void grow(int slot,   String item, int n) { set(slot, item, counts[slot] + n); }
    void shrink(int slot, int n)              {
        // Taking more than the slot holds fails loudly rather than clamping, so callers must cap
        // the count first.
        if (n < 0 || n > counts[slot]) throw new IllegalStateException(
                "taking " + n + " from a slot of " + counts[slot]);
        set(slot, items[slot], counts[slot] - n);
    }

    void write(DataOutput out) throws IOException {
        out.writeShort(items.length);
        for (int i = 0; i < items.length; i++) {
            // A null item is written as an empty string; read turns that back into an empty slot.
            out.writeUTF(items[i] == null ? "" : items[i]);
            out.writeInt(counts[i]);
        }
    }

    void read(DataInput in) throws IOException {
        int n = in.readUnsignedShort();
        // Arrays are only replaced when the saved size differs, so reading into a matching array
        // keeps it.
        if (n != items.length) {
            items  = new String[n];
            counts = new int[n];
        }
        for (int i = 0; i < n; i++) {
            String item = in.readUTF();
            set(i, item.isEmpty() ? null : item, in.readInt());
        }
    }
}
