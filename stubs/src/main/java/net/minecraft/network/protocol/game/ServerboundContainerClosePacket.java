// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket: only what the stand-in's client sends.
package net.minecraft.network.protocol.game;

/** Tells the server the client closed the menu {@code containerId}. */
public record ServerboundContainerClosePacket(int containerId) implements net.minecraft.network.protocol.Packet<Object> {
}
