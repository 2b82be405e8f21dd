/*
 * Builds a copy of a clientbound block, section, block entity, light or full-chunk packet moved
 * some whole chunks along X and Z, and returns any other packet as it is. Block-level packets are
 * offset in blocks, while chunk-level ones are offset in chunk coordinates. Section updates are
 * moved by passing the packet through its own stream codec.
 */
package com.melnevex.portals.wrap;

import io.netty.buffer.Unpooled;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

/**
 * Rewrites block, block entity, light and chunk packets to point at a column some whole chunks over.
 */
public final class WrapPackets {

    private WrapPackets() {
    }

    /** The same update aimed at the column {@code dx, dz} chunks over. */
    public static Packet<?> shift(Packet<?> packet, int dxChunks, int dzChunks) {
        // A zero shift returns the same instance without building a new packet.
        if (dxChunks == 0 && dzChunks == 0) {
            return packet;
        }
        // Block positions move sixteen blocks per chunk. For example, a shift of 2 chunks turns
        // block x 5 into 37, while the light and chunk packets add the 2 to their chunk
        // coordinates directly.
        int dx = dxChunks * 16;
        int dz = dzChunks * 16;
        return switch (packet) {
            case ClientboundBlockUpdatePacket p -> new ClientboundBlockUpdatePacket(p.getPos().offset(dx, 0, dz), p.getBlockState());
            case ClientboundSectionBlocksUpdatePacket p -> section(p, dxChunks, dzChunks);
            case ClientboundBlockEntityDataPacket p -> new ClientboundBlockEntityDataPacket(p.getPos().offset(dx, 0, dz), p.getType(), p.getTag());
            case ClientboundLightUpdatePacket p -> new ClientboundLightUpdatePacket(p.x() + dxChunks, p.z() + dzChunks, p.lightData());
            case ClientboundLevelChunkWithLightPacket p -> new ClientboundLevelChunkWithLightPacket(p.x() + dxChunks, p.z() + dzChunks, p.chunkData(), p.lightData());
            default -> packet;
        };
    }

    /** Re-encodes the packet with its section position moved, keeping the rest of the encoded body. */
    private static ClientboundSectionBlocksUpdatePacket section(ClientboundSectionBlocksUpdatePacket packet, int dxChunks, int dzChunks) {
        var original = new FriendlyByteBuf(Unpooled.buffer());
        var moved = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ClientboundSectionBlocksUpdatePacket.STREAM_CODEC.encode(original, packet);
            // This relies on the section position being the first field the packet codec writes.
            // Reading it leaves the reader index at the start of the rest of the body.
            SectionPos section = SectionPos.STREAM_CODEC.decode(original);
            SectionPos.STREAM_CODEC.encode(moved, SectionPos.of(section.x() + dxChunks, section.y(), section.z() + dzChunks));
            // Only the unread bytes of the original are copied, which is everything after the old
            // section position.
            moved.writeBytes(original);
            return ClientboundSectionBlocksUpdatePacket.STREAM_CODEC.decode(moved);
        } finally {
            // Both buffers are released in the finally block, so they are freed even when encoding
            // or decoding throws.
            original.release();
            moved.release();
        }
    }
}
