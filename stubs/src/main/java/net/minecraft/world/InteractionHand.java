// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only what this project calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, InteractionHand> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);
}
