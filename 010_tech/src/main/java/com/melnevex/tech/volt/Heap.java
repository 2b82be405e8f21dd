package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A heap budget shared by a set of programs. Measuring walks from each
 * program's roots and adds up every distinct object it reaches.
 *
 * - allocations are added up as pending and trigger a measurement once the
 * budget looks exceeded
 * - builtins are marked as seen before the walk, so they are not charged to
 * the programs that reach them
 * - scripted objects count once by identity; equal texts count once toward
 * the total, while every distinct copy is tallied separately
 *
 * The walk costs VM fuel one unit per object visited.
 */
public final class Heap {

    /**
     * Width in bytes of one reference slot.
     */
    public static final int SLOT = 8;

    /** how many times the capacity copied text may take before the heap counts as full */
    public static final int COPIES = 4;

    private final long capacity;
    private final Supplier<Collection<Vm>> programs;
    /** measured as of the last walk */
    private long used;
    /** allocated since the last walk: an upper bound, sharing can only lower the real number */
    private long pending;
    /** bytes in distinct text copies as of the last walk */
    private long copies;
    /**
     * Replaced wholesale by each walk, so readers never see a partly built map.
     */
    private Map<Vm, Long> byProgram = Map.of();

    public Heap(long capacityBytes, Supplier<Collection<Vm>> programs) {
        this.capacity = Math.max(0, capacityBytes);
        this.programs = programs;
    }

    public long capacity() {
        return capacity;
    }

    public long used() {
        // Capped at capacity, so free() never goes negative even when pending overshoots.
        return Math.min(capacity, used + pending);
    }

    public long free() {
        return capacity - used();
    }

    public long usedBy(Vm vm) {
        return byProgram.getOrDefault(vm, 0L);
    }

    /** raw state for saving: what the last walk measured, and what allocating owes it */
    public long measured() {
        return used;
    }

    public long pending() {
        return pending;
    }

    /** Restores saved figures; the copies figure starts again at zero. */
    public void restore(long measured, long pending, Map<Vm, Long> byProgram) {
        this.used = measured;
        this.pending = pending;
        // Copies are not saved, so the copy limit cannot trip until the next walk.
        this.copies = 0;
        this.byProgram = new IdentityHashMap<>(byProgram);
    }

    /** smallest pending amount worth measuring for, so tight loops stay cheap */
    private long slack() {
        // For example, a 1 MB capacity gives 32 KB of slack; small heaps get at least 1024 bytes.
        return Math.max(1024, capacity / 32);
    }

    /** called for every allocation in a program */
    void allocate(Vm vm, long bytes) {
        if (bytes <= 0) return;
        pending += bytes;
        // A walk is taken only when the running estimate exceeds capacity and enough has built up,
        // so a program near the limit does not walk on every small allocation.
        if (used + pending > capacity && pending >= slack()) {
            measure(vm);
            if (full()) throw outOfMemory();
        }
    }

    /** measures now and fails if the heap is full */
    public void admit(Vm vm) {
        measure(vm);
        if (full()) throw outOfMemory();
    }

    private boolean full() {
        // The heap is full either by the measured total or when distinct text copies exceed COPIES
        // times the capacity, even though equal texts are charged only once.
        return used > capacity || copies > COPIES * capacity;
    }

    private VoltException outOfMemory() {
        // With the total within capacity, only the copies figure can have tripped, so the message
        // points at duplicated text.
        if (used <= capacity) {
            return new VoltException("out of memory (" + kb(copies)
                + " KB in copies of the same text; keep one and share it)", 0);
        }
        return new VoltException("out of memory (" + kb(used) + " of " + kb(capacity) + " KB in use)", 0);
    }

    private static String kb(long bytes) {
        // Rounds up, so 1 byte shows as 1 KB.
        return Long.toString((bytes + 1023) / 1024);
    }

    /**
     * Measure every program's reachable heap at once and return the total.
     * Equal texts are charged once toward the total; every distinct text
     * object is counted toward the copies figure.
     */
    public long measure(Vm charged) {
        // Identity set: two equal maps or lists are separate objects and are each charged.
        var seen = Collections.<Object>newSetFromMap(new IdentityHashMap<>());
        // Value set shared by all programs: equal texts add their size to the total only the first
        // time, whichever program reaches them first.
        var texts = new HashSet<String>();
        var per = new IdentityHashMap<Vm, Long>();
        long total = 0;
        long visited = 0;
        long copied = 0;
        var todo = new ArrayDeque<Object>();

        for (Vm vm : programs.get()) {
            if (vm == null) continue;
            // builtins and their entries are not charged to the program
            for (Object b : vm.builtins().values()) {
                // Builtins are marked before this program's roots are walked, so a builtin reached
                // later is skipped and not charged.
                seen.add(b);
                if (b instanceof VMap m) for (Object v : m.values()) {
                    if (v instanceof String s) texts.add(s);
                    seen.add(v);
                }
            }
            long bytes = vm.frameBytes();
            vm.roots(todo);
            while (!todo.isEmpty()) {
                Object o = todo.pop();
                if (o == null || o instanceof Double || o instanceof Boolean) continue;
                if (o instanceof String s) {
                    // Each distinct String object adds to the copies figure even when an equal
                    // text was already counted.
                    if (seen.add(s)) copied += 16 + s.length();
                    if (!texts.add(s)) continue;
                } else if (!seen.add(o)) {
                    continue;
                }
                visited++;
                bytes += sizeAndChildren(o, todo);
            }
            per.put(vm, bytes);
            total += bytes;
        }
        this.used = total;
        this.pending = 0;
        this.copies = copied;
        this.byProgram = per;
        // Fuel is charged only after the figures are stored, so the new measurement stands even if
        // charging throws.
        if (charged != null) charged.charge((int) Math.min(Integer.MAX_VALUE, visited));
        return total;
    }

    /** bytes this object occupies, and pushes whatever it references */
    private static long sizeAndChildren(Object o, ArrayDeque<Object> todo) {
        return switch (o) {
            case String s -> 16L + s.length();
            case VList list -> {
                // Null entries are not pushed because ArrayDeque rejects null.
                for (Object v : list) if (v != null) todo.push(v);
                yield 16L + SLOT * (long) list.size();
            }
            case VMap m -> {
                for (var e : m.entrySet()) {
                    if (e.getKey() != null) todo.push(e.getKey());
                    if (e.getValue() != null) todo.push(e.getValue());
                }
                yield 32L + 24L * m.size();
            }
            case Cell c -> {
                if (c.value != null) todo.push(c.value);
                yield SLOT;
            }
            case Closure c -> {
                for (Cell cell : c.upvalues) if (cell != null) todo.push(cell);
                todo.push(c.proto);
                yield 16L + SLOT * (long) c.upvalues.length;
            }
            case Proto p -> {
                // prototypes from /rom/ are not charged
                if (p.chunk != null && p.chunk.startsWith("/rom/")) yield 0L;
                for (Object k : p.constants) if (k != null) todo.push(k);
                // Two bytes are charged per code int.
                yield 16L + 2L * p.code.length + SLOT * (long) p.constants.length;
            }
            case VRange r -> 24L;
            case NativeFn n -> 0L;
            default -> Vm.iterBytes(o, todo);
        };
    }
}
