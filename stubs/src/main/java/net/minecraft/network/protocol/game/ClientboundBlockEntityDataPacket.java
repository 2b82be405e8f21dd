// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
