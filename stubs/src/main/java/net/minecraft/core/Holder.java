// Stand-in for Minecraft's net.minecraft.core.Holder: only what this project calls.
package net.minecraft.core;

public class Holder<T> {
}
