// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundForgetLevelChunkPacket {
}
