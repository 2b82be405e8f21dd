// Stand-in for Minecraft's net.minecraft.network.ProtocolInfo: only what this project calls.
package net.minecraft.network;

public class ProtocolInfo<T> {
}
