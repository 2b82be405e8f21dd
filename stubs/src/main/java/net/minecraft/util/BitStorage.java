// Stand-in for Minecraft's net.minecraft.util.BitStorage: only what this project calls.
package net.minecraft.util;

public class BitStorage {
}
