// Stand-in for Minecraft's net.minecraft.core.HolderGetter: only what this project calls.
package net.minecraft.core;

public class HolderGetter<T> {
}
