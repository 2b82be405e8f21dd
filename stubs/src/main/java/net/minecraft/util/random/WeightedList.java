// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: only what this project calls.
package net.minecraft.util.random;

public class WeightedList {
}
