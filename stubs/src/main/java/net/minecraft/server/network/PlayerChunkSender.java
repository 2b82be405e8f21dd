// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: only what this project calls.
package net.minecraft.server.network;

public class PlayerChunkSender {
    /** Whether a chunk waits to be sent; the stand-in sends chunks at once, so none waits. */
    public boolean isPending(long packedChunk) {
        return false;
    }
}
