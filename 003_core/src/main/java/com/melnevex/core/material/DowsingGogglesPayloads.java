package com.melnevex.core.material;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The goggles' two messages: a key pressed to the server, a read sent back. */
public final class DowsingGogglesPayloads {

    private DowsingGogglesPayloads() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /** A pulse request, by level. */
    public record Pulse(byte level) implements CustomPacketPayload {
        /**
         * The level travels as a single byte, so the receiving side must check its range.
         */
        public static final Type<Pulse> TYPE = new Type<>(id("dowsing_goggles_pulse"));
        public static final StreamCodec<ByteBuf, Pulse> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BYTE, Pulse::level, Pulse::new);

        @Override
        public Type<Pulse> type() {
            return TYPE;
        }
    }

    /** What a read found, outlined positions and haze cells, for the client to draw. */
    public record Glow(List<BlockPos> outlines, List<BlockPos> haze) implements CustomPacketPayload {
        public static final Type<Glow> TYPE = new Type<>(id("dowsing_goggles_glow"));
        /**
         * Decoding refuses more than 64 outlines or 96 haze cells, so the sender must keep within
         * those limits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Glow> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(64)), Glow::outlines,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(96)), Glow::haze, Glow::new);

        @Override
        public Type<Glow> type() {
            return TYPE;
        }
    }
}
