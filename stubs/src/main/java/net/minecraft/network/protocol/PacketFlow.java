// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow: only what this project calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
