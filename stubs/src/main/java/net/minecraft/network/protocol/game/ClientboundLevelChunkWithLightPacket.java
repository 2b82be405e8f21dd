// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
