// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRespawnPacket: only what this project calls.
package net.minecraft.network.protocol.game;

/** Tells the client its player (re)spawned: where, and what it keeps. */
public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
