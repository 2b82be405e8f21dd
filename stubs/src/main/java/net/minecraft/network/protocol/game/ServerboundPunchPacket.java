// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPunchPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ServerboundPunchPacket implements net.minecraft.network.protocol.Packet<Object> {
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket();
}
