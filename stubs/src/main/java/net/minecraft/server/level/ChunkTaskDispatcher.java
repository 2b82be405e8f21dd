// Stand-in for Minecraft's net.minecraft.server.level.ChunkTaskDispatcher: only what this project calls.
package net.minecraft.server.level;

public class ChunkTaskDispatcher {
}
