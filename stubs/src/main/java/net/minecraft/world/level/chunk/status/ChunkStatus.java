// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only what this project calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();
}
