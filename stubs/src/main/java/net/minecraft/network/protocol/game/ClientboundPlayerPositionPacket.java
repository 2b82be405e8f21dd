// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket: only what this project calls.
package net.minecraft.network.protocol.game;

/** Moves the client's player: the teleport id and the change. */
public record ClientboundPlayerPositionPacket(int id, net.minecraft.world.entity.PositionMoveRotation change) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
