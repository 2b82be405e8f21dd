// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
