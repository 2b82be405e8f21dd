// Stand-in for Minecraft's net.minecraft.util.StaticCache2D: only what this project calls.
package net.minecraft.util;

public class StaticCache2D<T> {
}
