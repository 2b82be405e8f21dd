// Stand-in for Minecraft's net.minecraft.util.BitStorage: only what this project calls.
package net.minecraft.util;

public class BitStorage {
    private final int[] ids = new int[4096];
    public int get(int index) { return ids[index]; }
}
