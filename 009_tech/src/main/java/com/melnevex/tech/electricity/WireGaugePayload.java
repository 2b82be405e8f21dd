package com.melnevex.tech.electricity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Shift and the mouse wheel over held copper wire: one step up (+1) or down (-1) in gauge, with a
 * rising sequence number so the server can drop replays.
 */
public record WireGaugePayload(int direction, int sequence) implements CustomPacketPayload {
    /**
     * Payloads of this type are matched by this namespace and path.
     */
    public static final Type<WireGaugePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "wire_gauge"));

    /**
     * Fields go on the wire in this order; a new field has to be added to both the getter list and
     * the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WireGaugePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WireGaugePayload::direction,
            ByteBufCodecs.VAR_INT, WireGaugePayload::sequence,
            WireGaugePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
