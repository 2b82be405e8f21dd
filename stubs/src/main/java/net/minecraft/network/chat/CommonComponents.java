// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: only what this project calls.
package net.minecraft.network.chat;

public class CommonComponents {
}
