// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/** The client may drop a chunk. */
public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
}
