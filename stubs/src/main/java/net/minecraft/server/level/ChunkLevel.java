// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel: only what this project calls.
package net.minecraft.server.level;

public class ChunkLevel {
    /** The highest (least loaded) chunk level. */
    public static final int MAX_LEVEL = 44;
}
