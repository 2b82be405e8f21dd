// Stand-in for Minecraft's net.minecraft.core.Registry: only what this project calls.
package net.minecraft.core;

public class Registry<T> {
}
