/*
 * Declares the school's single payload, a glimpse readout, and the means to register it and send
 * it from server to client. The readout is capped at 16 lines both when built and on the wire.
 * Send drops the payload when the player has no connection or the connection lacks the channel.
 */
package com.melnevex.magic.school.eldritch;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/// The school's packets. One direction only: server to client.
public final class EldritchNetwork {

    /// What the glimpse shows, as text: at most 16 lines, shown for the given ticks.
    public record Readout(List<Component> lines, int ticks) implements CustomPacketPayload {

        public static final Type<Readout> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse_readout"));

        /**
         * Encodes the lines, then the ticks as a variable-length int; the list codec accepts at
         * most 16 entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Readout> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(16)), Readout::lines,
                ByteBufCodecs.VAR_INT, Readout::ticks, Readout::new);

        public Readout {
            // Keeps only the first 16 lines so the codec's limit is never exceeded, so 20 lines
            // keep 16; the copy is unmodifiable.
            lines = List.copyOf(lines.subList(0, Math.min(16, lines.size())));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1" for client play only.
        event.registrar("1").playToClient(Readout.TYPE, Readout.STREAM_CODEC);
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Skipped silently instead of sent to a client that has not announced the channel.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private EldritchNetwork() {}
}
