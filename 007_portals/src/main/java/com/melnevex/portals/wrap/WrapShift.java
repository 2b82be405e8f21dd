package com.melnevex.portals.wrap;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Moves a player's chunk tracking view by whole chunks when they are wrapped across a tile, and lets the client ask
 * for chunks to be sent again.
 */
public final class WrapShift {

    /** Switch for view shifting: when off, no shift is ever worth it. */
    public static volatile boolean enabled = true;

    private WrapShift() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payload version "1"; both sides must register the same version.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Shift.TYPE, Shift.STREAM_CODEC);
        registrar.playToServer(Resend.TYPE, Resend.STREAM_CODEC, (payload, context) -> {
            // Requests over 16384 keys, or from a non-server player, are dropped whole.
            if (!(context.player() instanceof ServerPlayer player) || payload.keys().length > 1 << 14) {
                return;
            }
            // Queueing touches the chunk sender, so it runs on the main thread, not the network
            // thread.
            context.enqueueWork(() -> resend(player, payload.keys()));
        });
    }

    /** Whether the shift is more than half the view distance along either axis. */
    static boolean worthShifting(ServerPlayer player, int dx, int dz) {
        // With view distance 10, a shift of 6 chunks counts (12 > 10) and a shift of 5 does not.
        return enabled
                && player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view
                && (Math.abs(dx) * 2 > view.viewDistance()
                || Math.abs(dz) * 2 > view.viewDistance());
    }

    /** Tells the client first, then moves the server's tracking view and the chunk sender's queue. */
    static void shift(ServerPlayer player, int dx, int dz) {
        if (!(player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view)) {
            return;
        }
        // The client hears of the shift before the server moves its view, so later chunk packets
        // match its grid.
        PacketDistributor.sendToPlayer(player, new Shift(dx, dz));
        ChunkPos center = view.center();
        player.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(center.x() + dx, center.z() + dz), view.viewDistance()));
        // move the queued chunks along with the view
        ((WrapChunkSender) player.connection.chunkSender).melnevex$shift(dx, dz);
    }

    private static void resend(ServerPlayer player, long[] keys) {
        if (!(player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view)) {
            return;
        }
        for (long key : keys) {
            // Keys outside the current view are ignored, so a client cannot request arbitrary
            // chunks.
            if (view.contains(ChunkPos.getX(key), ChunkPos.getZ(key))) {
                ((WrapChunkSender) player.connection.chunkSender).melnevex$queue(key);
            }
        }
    }

    /** Tells the client its view moved by whole chunks. */
    public record Shift(int dx, int dz) implements CustomPacketPayload {
        public static final Type<Shift> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "wrap_shift"));
        public static final StreamCodec<ByteBuf, Shift> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Shift::dx, ByteBufCodecs.VAR_INT, Shift::dz, Shift::new);

        @Override
        public Type<Shift> type() {
            return TYPE;
        }
    }

    /** Chunks the client asks to have sent again; only those inside the player's view are queued. */
    public record Resend(long[] keys) implements CustomPacketPayload {
        public static final Type<Resend> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "wrap_resend"));
        public static final StreamCodec<ByteBuf, Resend> STREAM_CODEC = ByteBufCodecs.LONG_ARRAY.map(Resend::new, Resend::keys);

        @Override
        public Type<Resend> type() {
            return TYPE;
        }
    }
}
