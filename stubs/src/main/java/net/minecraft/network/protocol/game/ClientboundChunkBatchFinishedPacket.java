// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundChunkBatchFinishedPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int batchSize;
    /**
     * This constructor gives a batch size of zero, and Minecraft's record has no such constructor.
     */
    public ClientboundChunkBatchFinishedPacket() { this(0); }
    public ClientboundChunkBatchFinishedPacket(int batchSize) { this.batchSize = batchSize; }
    public int batchSize() { return batchSize; }
}
