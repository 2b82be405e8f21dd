// Stand-in for Minecraft's net.minecraft.network.protocol.PacketType: only what this project calls.
package net.minecraft.network.protocol;

/** A kind of packet, by name. */
public record PacketType<T>(String id) {
}
