/*
 * Payload pairing a dimension key with a snapshot revision to mark that revision ready. It has the
 * same wire shape as RemoteWorldAckPayload but its own channel id.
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

/** Marks a remote snapshot revision of a dimension as ready. */
public record RemoteWorldReadyPayload(
        ResourceKey<Level> dimension, int revision) implements CustomPacketPayload {

    /**
     * This type id is what separates this payload from others that carry the same fields.
     */
    public static final Type<RemoteWorldReadyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "remote_world_ready"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldReadyPayload> STREAM_CODEC =
            StreamCodec.composite(ResourceKey.streamCodec(Registries.DIMENSION),
                    RemoteWorldReadyPayload::dimension, ByteBufCodecs.VAR_INT,
                    RemoteWorldReadyPayload::revision, RemoteWorldReadyPayload::new);

    /**
     * Validated here, so a decoded marker with a negative revision or no dimension throws during
     * decoding.
     */
    public RemoteWorldReadyPayload {
        if (dimension == null || revision < 0) {
            throw new IllegalArgumentException("invalid remote readiness marker");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
