/*
 * Carries the chunk exchange that goes with a seamless crossing, as a network payload. The stream
 * codec writes the fields in a fixed order and rebuilds the record through its constructor. That
 * constructor rejects any null field, so a decoded payload always has both worlds and all three
 * chunk lists.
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

/**
 * The chunk exchange that accompanies a seamless crossing: the source and destination worlds and
 * the chunk positions kept, dropped and adopted by the move.
 */
public record SeamlessHandoffPayload(
        int sequence,
        ResourceKey<Level> from,
        ResourceKey<Level> to,
        long[] kept,     // chunks the trip keeps
        long[] dropped,  // chunks the trip leaves behind
        long[] adopted)  // chunks the trip brings with it
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SeamlessHandoffPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_handoff"));

    /**
     * The wire order is the composite order: var-int sequence, source key, destination key, then
     * the kept, dropped and adopted arrays. Both ends must agree on it, so reordering breaks
     * compatibility.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeamlessHandoffPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SeamlessHandoffPayload::sequence,
                    ResourceKey.streamCodec(Registries.DIMENSION), SeamlessHandoffPayload::from,
                    ResourceKey.streamCodec(Registries.DIMENSION), SeamlessHandoffPayload::to,
                    ByteBufCodecs.LONG_ARRAY, SeamlessHandoffPayload::kept,
                    ByteBufCodecs.LONG_ARRAY, SeamlessHandoffPayload::dropped,
                    ByteBufCodecs.LONG_ARRAY, SeamlessHandoffPayload::adopted,
                    SeamlessHandoffPayload::new);

    public SeamlessHandoffPayload {
        // Empty arrays are accepted. The arrays are stored as given, not copied, and the record's
        // generated equals compares them by reference.
        if (from == null || to == null || kept == null || dropped == null || adopted == null) {
            throw new IllegalArgumentException(
                    "a chunk handoff needs both worlds and all three chunk lists");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
