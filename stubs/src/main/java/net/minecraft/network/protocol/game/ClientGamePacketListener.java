// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only what this project calls.
package net.minecraft.network.protocol.game;

/** The client's handler of play packets; a marker in the stand-in. */
public interface ClientGamePacketListener {
}
