// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what this project calls.
package net.minecraft.util;

public class RandomSource {
}
