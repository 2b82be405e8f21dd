package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The device heap: a byte budget shared by every loaded program. Allocations are tallied as
 * pending bytes; the reachable data of all programs is measured on admission, and when pending
 * bytes push usage over capacity by at least the allocation slack.
 */
public final class Heap {
    /** Bytes per slot: one machine word. */
    public static final int SLOT = 8;

    private final long capacity;
    /**
     * Asked on every measurement, so the set of programs charged can change between calls.
     */
    private final Supplier<Collection<Vm>> programs;
    private long used;
    private long pending;
    private Map<Vm, Long> byProgram = Map.of();

    public Heap(long capacityBytes, Supplier<Collection<Vm>> programs) {
        // A negative capacity is treated as 0, which makes every measured allocation fail.
        this.capacity = Math.max(0, capacityBytes);
        this.programs = programs;
    }

    public long capacity() {
        return capacity;
    }

    /** Measured bytes plus pending allocations, capped at the capacity. */
    public long used() {
        return Math.min(capacity, used + pending);
    }

    public long free() {
        return capacity - used();
    }

    /** The program's owned bytes as of the last measurement (0 if never measured). */
    public long usedBy(Vm vm) {
        return byProgram.getOrDefault(vm, 0L);
    }

    private long slack() {
        // Re-measure at most once per slack bytes: 1/32 of capacity, but at least 1024. A 64 KB
        // heap gives 2048.
        return Math.max(1024L, capacity / 32);
    }

    /**
     * Account an allocation. When usage would exceed the capacity and the pending bytes since the
     * last measurement reach the slack, everything is re-measured; still over the line means raise.
     */
    void allocate(Vm vm, long bytes) {
        if (bytes <= 0) {
            return;
        }
        pending += bytes;
        // Measures only when both conditions hold; below the slack, usage may exceed capacity
        // unchecked, and used() then reports the capacity.
        if (used + pending > capacity && pending >= slack()) {
            measure(vm);
            // Checks only the measured total, since pending was reset; a large allocation is
            // checked against reachable data rather than its own size.
            if (used > capacity) {
                throw outOfMemory();
            }
        }
    }

    /** Admission control: measure, then refuse if over. */
    public void admit(Vm vm) {
        measure(vm);
        if (used > capacity) {
            throw outOfMemory();
        }
    }

    private VoltException outOfMemory() {
        // Reported with line 0 because it has no source position.
        return new VoltException("out of memory (" + kb(used) + " of " + kb(capacity) + " KB in use)", 0);
    }

    private static String kb(long bytes) {
        // Rounds up, so 1 byte shows as 1 KB.
        return Long.toString((bytes + 1023) / 1024);
    }

    /**
     * Charge every program for the data reachable from its roots, plus its frame bytes.
     *
     * <p>Built-in values and the members of built-in maps are charged to no program. Each object
     * is counted once: one reachable from several programs is charged to the first program that
     * reaches it.
     *
     * @param charged the program that pays one step per object visited, or null
     * @return the total bytes in use, after which {@link #admit} compares to the capacity
     */
    public long measure(Vm charged) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        IdentityHashMap<Vm, Long> per = new IdentityHashMap<>();
        long total = 0;
        long visited = 0;
        ArrayDeque<Object> todo = new ArrayDeque<>();

        for (Vm vm : programs.get()) {
            if (vm == null) {
                continue;
            }
            // Builtins and the direct members of builtin maps are marked seen before traversal, so
            // no program pays for them; deeper members are not excluded.
            for (Object b : vm.builtins().values()) {
                seen.add(b);
                if (b instanceof VMap m) {
                    seen.addAll(m.values());
                }
            }
            long bytes = vm.frameBytes(); // frame storage outside the object graph
            vm.roots(todo);
            while (!todo.isEmpty()) {
                Object o = todo.pop();
                // Doubles and Booleans are skipped as boxed values; the identity set stops cycles
                // and double counting.
                if (o == null || o instanceof Double || o instanceof Boolean || !seen.add(o)) {
                    continue; // builtin data costs nothing; everything else is measured once
                }
                visited++;
                bytes += sizeAndChildren(o, todo);
            }
            // Programs are walked in supplier order and share one seen set, so the earlier program
            // pays for shared objects.
            per.put(vm, bytes);
            total += bytes;
        }
        used = total;
        pending = 0;
        byProgram = per;
        if (charged != null) {
            // Clamped, since a very large visit count would overflow an int.
            charged.charge((int) Math.min(Integer.MAX_VALUE, visited)); // cost proportional to objects visited
        }
        return total;
    }

    /** One object's size by kind, pushing whatever it references (strings have no children). */
    private static long sizeAndChildren(Object o, ArrayDeque<Object> todo) {
        return switch (o) {
            // A 5-character string counts as 21 bytes.
            case String s -> 16 + s.length(); // header plus one byte per char; a fixed fudge
            case VList list -> {
                for (Object v : list) {
                    if (v != null) {
                        todo.push(v);
                    }
                }
                yield 16 + SLOT * (long) list.size();
            }
            case VMap m -> {
                for (Map.Entry<Object, Object> e : m.entrySet()) {
                    if (e.getKey() != null) {
                        todo.push(e.getKey());
                    }
                    if (e.getValue() != null) {
                        todo.push(e.getValue());
                    }
                }
                // A 2-entry map counts as 32 + 3*8*2 = 80 bytes.
                yield 32 + 3L * SLOT * m.size(); // key, value, and an amortized index entry
            }
            case Cell c -> {
                if (c.value != null) {
                    todo.push(c.value);
                }
                yield SLOT;
            }
            case Closure c -> {
                // Shared cells are counted once, through the seen set, so the first closure to
                // reach them pays.
                for (Cell cell : c.upvalues) {
                    if (cell != null) {
                        todo.push(cell);
                    }
                }
                todo.push(c.proto);
                yield 16 + SLOT * (long) c.upvalues.length;
            }
            // a prototype owned by a program is an object like any other, but prototypes whose
            // chunk is under /rom/ are shared and cost nothing
            case Proto p -> {
                // A null chunk is charged like any other prototype.
                if (p.chunk != null && p.chunk.startsWith("/rom/")) {
                    yield 0;
                }
                for (Object k : p.constants) {
                    if (k != null) {
                        todo.push(k);
                    }
                }
                // Code words are counted at 2 bytes each; a prototype with 10 code words and 3
                // constants is 16 + 20 + 24 = 60 bytes.
                yield 16 + 2L * p.code.length + SLOT * p.constants.length;
            }
            // ranges have a fixed size, native functions cost nothing, the rest is sized by the VM
            case VRange r -> 24;
            case NativeFn n -> 0;
            // Any kind not listed here is sized by the VM, which may also push its children.
            default -> Vm.iterBytes(o, todo);
        };
    }

}
