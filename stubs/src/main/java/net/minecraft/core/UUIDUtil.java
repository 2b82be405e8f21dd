// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only what this project calls.
package net.minecraft.core;

public class UUIDUtil {
    public static final com.mojang.serialization.Codec<java.util.UUID> STRING_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(java.util.UUID::fromString, java.util.UUID::toString);
    /**
     * The game encodes this as four ints; here it is the UUID string.
     */
    public static final com.mojang.serialization.Codec<java.util.UUID> CODEC = STRING_CODEC;
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, java.util.UUID> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buf, id) -> {
                buf.writeLong(id.getMostSignificantBits());
                buf.writeLong(id.getLeastSignificantBits());
            }, buf -> new java.util.UUID(buf.readLong(), buf.readLong()));
}
