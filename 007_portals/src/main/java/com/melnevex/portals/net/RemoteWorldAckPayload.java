/*
 * Payload pairing a dimension key with a revision number, written in that order with the revision
 * as a VarInt.
 */
package com.melnevex.portals.net;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Acknowledges a remote snapshot revision of a dimension. */
public record RemoteWorldAckPayload(
        ResourceKey<Level> dimension, int revision) implements CustomPacketPayload {

    public static final Type<RemoteWorldAckPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "remote_world_ack"));

    /**
     * The dimension key codec is fixed to the dimension registry, so only the key's location is
     * written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldAckPayload> STREAM_CODEC =
            StreamCodec.composite(ResourceKey.streamCodec(Registries.DIMENSION),
                    RemoteWorldAckPayload::dimension, ByteBufCodecs.VAR_INT,
                    RemoteWorldAckPayload::revision, RemoteWorldAckPayload::new);

    /**
     * Decoding builds the record through this constructor, so a negative revision or missing key
     * from the wire throws instead of yielding an acknowledgement.
     */
    public RemoteWorldAckPayload {
        if (dimension == null || revision < 0) {
            throw new IllegalArgumentException("invalid remote snapshot acknowledgement");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
