// Stand-in for Minecraft's net.minecraft.stats.StatType: only what this project calls.
package net.minecraft.stats;

public class StatType<T> {
    private final java.util.Map<T, Stat<T>> stats = new java.util.HashMap<>();

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
