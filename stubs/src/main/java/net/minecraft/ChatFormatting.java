// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what this project calls.
package net.minecraft;

public class ChatFormatting {
}
