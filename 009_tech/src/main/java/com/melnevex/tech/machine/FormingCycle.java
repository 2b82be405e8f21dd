package com.melnevex.tech.machine;

/**
 * The coal metal former's cycle rules, shared by the block and the factory simulation so both step
 * alike: while the former can process and fuel is burning, each tick burns one fuel tick and
 * advances the cycle one tick; a cycle that reaches its length completes and starts over. A former
 * that cannot process (no input, or no room for the output) burns nothing and holds its progress.
 */
public final class FormingCycle {

    /** The state after one tick, and whether a process finished on it. */
    public record Step(int progress, int fuelRemaining, boolean completed) {}

    private FormingCycle() {}

    /** One tick of the cycle. */
    public static Step advance(int progress, int ticks, int fuelRemaining, boolean canProcess) {
        // A held cycle burns nothing and keeps its progress; a negative fuel count comes back as
        // 0.
        if (!canProcess || fuelRemaining <= 0) return new Step(progress, Math.max(0, fuelRemaining), false);
        int next = progress + 1;
        // With ticks 200, progress 199 becomes 200 and completes: progress returns to 0 and one
        // fuel tick burns.
        boolean done = next >= ticks;
        return new Step(done ? 0 : next, fuelRemaining - 1, done);
    }

    /**
     * Whether one process's output fits: an empty slot takes it when it fits in a stack; otherwise
     * only the same item, with room for the whole count.
     */
    public static boolean hasOutputRoom(int present, int outputCount, int slotCapacity, boolean sameItem) {
        // An empty slot takes any result that fits one stack; a non-empty slot needs the same
        // item.
        if (present <= 0) return outputCount <= slotCapacity;
        return sameItem && present + outputCount <= slotCapacity;
    }
}
