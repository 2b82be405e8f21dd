// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what this project calls.
package net.minecraft.core;

public class HolderLookup<T> {
}
