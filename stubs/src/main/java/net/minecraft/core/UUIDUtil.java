// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only what this project calls.
package net.minecraft.core;

public class UUIDUtil {
}
