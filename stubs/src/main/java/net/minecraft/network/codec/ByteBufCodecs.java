// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what this project calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
