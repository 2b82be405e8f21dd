// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what this project calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
