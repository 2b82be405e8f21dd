// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundChunkBatchStartPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    public static final ClientboundChunkBatchStartPacket INSTANCE = new ClientboundChunkBatchStartPacket();
}
