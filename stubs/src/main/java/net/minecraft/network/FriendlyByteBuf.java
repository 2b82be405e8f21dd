// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only what this project calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
