// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: only what this project calls.
package net.minecraft.server.network;

public class PlayerChunkSender {
}
