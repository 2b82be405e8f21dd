package com.melnevex.magic.school.oneiromancy;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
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

/**
 * Every packet Oneiromancy speaks, registered together: the dream cues and dream end sent to the
 * client, the list of minds a dreamer can whisper to, and the two switches a dreamer holds —
 * which mind they speak into, and whether theirs is closed.
 */
public final class OneiroNetwork {

    /**
     * Registers every Oneiromancy payload under protocol version "1"; client and server must agree
     * on this string, so changing any codec's wire layout calls for bumping it.
     */
    static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        registrar.playToClient(DreamCue.TYPE, DreamCue.STREAM_CODEC);
        registrar.playToClient(DreamEnd.TYPE, DreamEnd.STREAM_CODEC);
        registrar.playToClient(WhisperMinds.TYPE, WhisperMinds.STREAM_CODEC);
        // Server-bound payloads arrive on the network thread, so state changes are queued onto the
        // main server thread and never applied directly.
        registrar.playToServer(HoldThread.TYPE, HoldThread.STREAM_CODEC, (payload, context) -> {
            // Only a server-side player can hold a thread; any other sender is dropped without a
            // reply.
            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> Threads.hold(player, payload.mind()));
            }
        });
        registrar.playToServer(CloseMind.TYPE, CloseMind.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> Threads.closeMind(player, payload.closed()));
            }
        });
    }

    /**
     * Sends {@code payload} only to a client that registered its channel; other clients are
     * skipped silently.
     */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Checking the channel first keeps a client without this payload registered from being
        // sent something it cannot decode.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Text plus two small integers for the client's dream display; the fields are written in
     * declaration order, so reordering them changes the wire format.
     */
    public record DreamCue(Component text, int kind, int state) implements CustomPacketPayload
    {
        public static final Type<DreamCue> TYPE = new Type<>(id("dream_cue"));
        /**
         * Uses the trusted component codec, which relies on the text being built by the server.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DreamCue> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC, DreamCue::text,
                ByteBufCodecs.VAR_INT, DreamCue::kind,
                ByteBufCodecs.VAR_INT, DreamCue::state,
                DreamCue::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Marks the end of a dream; wake is sent as a variable-length int, one byte for values 0 to
     * 127.
     */
    public record DreamEnd(int wake) implements CustomPacketPayload
    {
        public static final Type<DreamEnd> TYPE = new Type<>(id("dream_end"));
        public static final StreamCodec<ByteBuf, DreamEnd> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, DreamEnd::wake,
                DreamEnd::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One row of the whispering list — whom you could whisper to, how far, and whether you team. */
    public record Mind(UUID id, String name, int blocks, boolean teammate)
    {
        /**
         * Field order here is the wire order: 16-byte UUID, UTF-8 name, distance as a var-int,
         * then the team flag.
         */
        public static final StreamCodec<ByteBuf, Mind> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Mind::id,
                ByteBufCodecs.STRING_UTF8, Mind::name,
                ByteBufCodecs.VAR_INT, Mind::blocks,
                ByteBufCodecs.BOOL, Mind::teammate,
                Mind::new);
    }

    /**
     * The minds within reach (at most 64), the cost, whether the dreamer's own mind is closed,
     * and which mind they hold, if any.
     */
    public record WhisperMinds(List<Mind> minds, float cost, boolean closed,
            Optional<UUID> held) implements CustomPacketPayload {
        /**
         * A list longer than 64 minds fails to encode, so the sender must trim the list to that
         * cap.
         */
        public static final Type<WhisperMinds> TYPE = new Type<>(id("whisper_minds"));
        /**
         * The held UUID is encoded as a presence flag followed by the UUID only when present.
         */
        public static final StreamCodec<ByteBuf, WhisperMinds> STREAM_CODEC = StreamCodec.composite(
                Mind.STREAM_CODEC.apply(ByteBufCodecs.<ByteBuf, Mind>list(64)), WhisperMinds::minds,
                ByteBufCodecs.FLOAT, WhisperMinds::cost,
                ByteBufCodecs.BOOL, WhisperMinds::closed,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), WhisperMinds::held,
                WhisperMinds::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Which mind the dreamer speaks into. */
    public record HoldThread(UUID mind) implements CustomPacketPayload
    {
        /**
         * The client names a mind by UUID alone; the server checks the target again when the
         * payload is handled.
         */
        public static final Type<HoldThread> TYPE = new Type<>(id("hold_thread"));
        public static final StreamCodec<ByteBuf, HoldThread> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, HoldThread::mind,
                HoldThread::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Closes or opens the dreamer's own mind. */
    public record CloseMind(boolean closed) implements CustomPacketPayload
    {
        public static final Type<CloseMind> TYPE = new Type<>(id("close_mind"));
        public static final StreamCodec<ByteBuf, CloseMind> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, CloseMind::closed,
                CloseMind::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * All payload ids share the mod namespace, so each path must be unique across the mod.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private OneiroNetwork() {
    }
}
