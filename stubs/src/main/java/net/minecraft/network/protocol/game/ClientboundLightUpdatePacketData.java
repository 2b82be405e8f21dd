// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData: only what this project calls.
package net.minecraft.network.protocol.game;

/** A chunk's light, as sent; the stand-in carries none. */
public class ClientboundLightUpdatePacketData {
}
