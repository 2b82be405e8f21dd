// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what this project calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
