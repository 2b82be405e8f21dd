// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage: only what this project calls.
package net.minecraft.network.chat;

public class PlayerChatMessage {
}
