// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: only what this project calls.
package net.minecraft.util.random;

import java.util.List;

/** Values with weights; {@link #of} gives each value weight 1. */
public final class WeightedList<E> {
    private final List<E> values;

    private WeightedList(List<E> values) {
        this.values = List.copyOf(values);
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    @SafeVarargs
    public static <E> WeightedList<E> of(E... values) {
        return new WeightedList<>(List.of(values));
    }

    /** Each value with its weight (1 for every value here). */
    public List<Weighted<E>> unwrap() {
        return values.stream().map(v -> new Weighted<>(v, 1)).toList();
    }
}
