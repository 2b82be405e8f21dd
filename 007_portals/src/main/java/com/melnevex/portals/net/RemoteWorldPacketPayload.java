/*
 * Carries vanilla clientbound game packets for a named dimension over a custom channel. A sender
 * encodes a packet with encodeVanilla, cuts the bytes into numbered payloads with fragment, and
 * sends each one. The receiver either passes fragments to RemotePacketAssembler and decodes the
 * joined bytes with the static decodeVanilla, or decodes a single-part payload directly with the
 * instance method. Fragments of one packet share dimension, revision and messageId and differ only
 * in partIndex.
 */
package com.melnevex.portals.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** A bounded fragment of one vanilla clientbound play packet targeted at a remote dimension. */
public record RemoteWorldPacketPayload(
        ResourceKey<Level> dimension, int revision, long messageId,
        int partIndex, int partCount, byte[] packetBytes) implements CustomPacketPayload {

    public static final int MAX_FRAGMENT_BYTES = 900_000;
    public static final int MAX_PACKET_BYTES = 8 * 1024 * 1024;
    /**
     * Ceiling division: (8,388,608 + 899,999) / 900,000 = 10, so no packet can need more than ten
     * fragments.
     */
    public static final int MAX_PARTS =
            (MAX_PACKET_BYTES + MAX_FRAGMENT_BYTES - 1) / MAX_FRAGMENT_BYTES;

    public static final Type<RemoteWorldPacketPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "remote_world_packet"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldPacketPayload> STREAM_CODEC =
            StreamCodec.composite(ResourceKey.streamCodec(Registries.DIMENSION),
                    RemoteWorldPacketPayload::dimension,
                    ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::revision,
                    ByteBufCodecs.VAR_LONG, RemoteWorldPacketPayload::messageId,
                    ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::partIndex,
                    ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::partCount,
                    ByteBufCodecs.byteArray(MAX_FRAGMENT_BYTES), RemoteWorldPacketPayload::packetBytes,
                    RemoteWorldPacketPayload::new);

    public RemoteWorldPacketPayload {
        if (dimension == null || packetBytes == null) {
            throw new IllegalArgumentException("remote packet fields must not be null");
        }
        // Empty fragments are rejected, so every part contributes at least one byte.
        if (revision < 0 || messageId < 0L || partCount < 1 || partCount > MAX_PARTS
                || partIndex < 0 || partIndex >= partCount
                || packetBytes.length == 0 || packetBytes.length > MAX_FRAGMENT_BYTES) {
            throw new IllegalArgumentException("remote packet is outside protocol bounds");
        }
        // The array is copied here and again by the accessor, so neither the caller's array nor
        // later readers can change the stored bytes.
        packetBytes = packetBytes.clone();
    }

    @Override
    public byte[] packetBytes() {
        return packetBytes.clone();
    }

    /** Encodes a clientbound play packet with the given registries and connection type. */
    public static byte[] encodeVanilla(
            Packet<? super ClientGamePacketListener> packet,
            RegistryAccess registries,
            ConnectionType connectionType
    ) {
        ByteBuf output = Unpooled.buffer();
        try {
            // The clientbound play protocol is bound to a registry-aware buffer decorator, so
            // packets that reference registry entries can be encoded. The codec writes the packet
            // id before the body.
            ProtocolInfo<ClientGamePacketListener> protocol = GameProtocols.CLIENTBOUND_TEMPLATE
                    .bind(RegistryFriendlyByteBuf.decorator(registries, connectionType));
            protocol.codec().encode(output, packet);
            // Size is checked after encoding because the encoded length is only known at that
            // point.
            if (output.readableBytes() > MAX_PACKET_BYTES) {
                throw new IllegalArgumentException(
                        "encoded remote packet exceeds " + MAX_PACKET_BYTES + " bytes");
            }
            byte[] bytes = new byte[output.readableBytes()];
            output.readBytes(bytes);
            return bytes;
        } finally {
            // Releasing in finally frees the buffer even when encoding or the size check throws.
            output.release();
        }
    }

    /** Splits complete vanilla packet bytes into fragments of at most MAX_FRAGMENT_BYTES. */
    public static List<RemoteWorldPacketPayload> fragment(
            ResourceKey<Level> dimension, int revision, long messageId, byte[] packetBytes) {
        if (packetBytes == null || packetBytes.length == 0
                || packetBytes.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("encoded remote packet is outside protocol bounds");
        }
        // Ceiling division. For example, a 2,000,000-byte packet gives 3 parts covering bytes
        // 0–899,999, 900,000–1,799,999 and 1,800,000–1,999,999.
        int count = (packetBytes.length + MAX_FRAGMENT_BYTES - 1) / MAX_FRAGMENT_BYTES;
        if (count > MAX_PARTS) {
            throw new IllegalArgumentException("encoded remote packet needs too many fragments: " + count);
        }
        List<RemoteWorldPacketPayload> result = new ArrayList<>(count);
        for (int part = 0; part < count; part++) {
            int start = part * MAX_FRAGMENT_BYTES;
            int end = Math.min(packetBytes.length, start + MAX_FRAGMENT_BYTES);
            result.add(new RemoteWorldPacketPayload(dimension, revision, messageId, part, count,
                    Arrays.copyOfRange(packetBytes, start, end)));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /** Decodes a complete, single-part packet with the given registries and connection type. */
    public Packet<? super ClientGamePacketListener> decodeVanilla(
            RegistryAccess registries,
            ConnectionType connectionType
    ) {
        // Only a single-part payload holds a whole packet. Fragmented ones must go through the
        // assembler and the static overload.
        if (partCount != 1) {
            throw new IllegalStateException("fragmented remote packet must be reassembled before decoding");
        }
        return decodeVanilla(packetBytes, registries, connectionType);
    }

    /**
     * Shared decode path. The length is checked against MAX_PACKET_BYTES, the same limit that
     * encodeVanilla and fragment enforce.
     */
    public static Packet<? super ClientGamePacketListener> decodeVanilla(
            byte[] packetBytes,
            RegistryAccess registries,
            ConnectionType connectionType
    ) {
        if (packetBytes == null || packetBytes.length == 0
                || packetBytes.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("reassembled remote packet is outside protocol bounds");
        }
        // wrappedBuffer shares the array rather than copying it.
        ByteBuf input = Unpooled.wrappedBuffer(packetBytes);
        try {
            ProtocolInfo<ClientGamePacketListener> protocol = GameProtocols.CLIENTBOUND_TEMPLATE
                    .bind(RegistryFriendlyByteBuf.decorator(registries, connectionType));
            Packet<? super ClientGamePacketListener> packet = protocol.codec().decode(input);
            // Leftover bytes mean the data did not match exactly one packet, so it is rejected
            // instead of the rest being ignored.
            if (input.isReadable()) {
                throw new IllegalArgumentException("trailing bytes in remote vanilla packet");
            }
            return packet;
        } finally {
            input.release();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
