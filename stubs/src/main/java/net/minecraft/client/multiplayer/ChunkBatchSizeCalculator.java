// Stand-in for Minecraft's net.minecraft.client.multiplayer.ChunkBatchSizeCalculator: only what this project calls.
package net.minecraft.client.multiplayer;

public class ChunkBatchSizeCalculator {
    private float desiredChunksPerTick = 64.0F;
    /** How many chunks a tick the client asks the server for. */
    public float getDesiredChunksPerTick() { return desiredChunksPerTick; }
}
