// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
