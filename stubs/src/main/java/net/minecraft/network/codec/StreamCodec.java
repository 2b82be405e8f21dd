// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only what this project calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
