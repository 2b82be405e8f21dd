// Stand-in for Minecraft's net.minecraft.server.level.ChunkTracker: only what this project calls.
package net.minecraft.server.level;

public class ChunkTracker {
}
