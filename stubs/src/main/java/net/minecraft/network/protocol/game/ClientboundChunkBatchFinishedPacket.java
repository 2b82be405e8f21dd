// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundChunkBatchFinishedPacket {
}
