// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what this project calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
