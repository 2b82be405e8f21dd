// Stand-in for Minecraft's net.minecraft.util.random.Weighted: only what this project calls.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
