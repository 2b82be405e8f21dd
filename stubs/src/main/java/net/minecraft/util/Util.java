// Stand-in for Minecraft's net.minecraft.util.Util: only what this project calls.
package net.minecraft.util;

public class Util {
}
