// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket: only what this project calls.
package net.minecraft.network.protocol.game;

/** Tells the server the client's player stands loaded in its level. */
public record ServerboundPlayerLoadedPacket() implements net.minecraft.network.protocol.Packet<Object> {
}
