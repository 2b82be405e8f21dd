/*
 * Defines the custom payloads that carry the progression screen's requests to the server and
 * progression notices back to the client, and registers them with NeoForge. Every client-to-server
 * handler requires the sender to be a ServerPlayer and hands the real work to
 * AdventureProgression, RpgEvents or RaceAbilities through enqueueWork. That moves the state
 * changes off the network thread and onto the main server thread. The two handlers that take
 * numeric input first drop malformed payloads, before any work is queued. The two server-to-client
 * payloads are registered with codecs only.
 */
package com.melnevex.adventure.net;

import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.RaceAbilities;
import com.melnevex.adventure.rpg.RpgEvents;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Custom payloads between the classic progression screen and the server. */
public final class AdventureNetwork {
    /**
     * Builds every payload's type id under the melnevex_adventure namespace, so changing a path
     * here changes the id that both sides must register for the payload to be recognised.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /** The whole point allocation, in one packet: one delta per stat, in stat order.
     *  The server checks the count before applying. */
    public record SpendPoints(List<Integer> deltas) implements CustomPacketPayload {
        public static final Type<SpendPoints> TYPE = new Type<>(id("spend_points"));
        /**
         * Decodes as a length-prefixed list of VarInts, and list(64) rejects more than 64 entries
         * while decoding. That bounds the allocation before the handler checks the exact count
         * against AdventureStat.COUNT, which is 16 for the catalog shown.
         */
        public static final StreamCodec<ByteBuf, SpendPoints> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)),
                SpendPoints::deltas,
                SpendPoints::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Channel this many levels into XP; non-positive counts are ignored. */
    public record ChannelLevels(int levels) implements CustomPacketPayload {
        public static final Type<ChannelLevels> TYPE = new Type<>(id("channel_levels"));
        /**
         * A VarInt can carry a negative or zero value, which is why the handler filters the count
         * before queuing anything.
         */
        public static final StreamCodec<ByteBuf, ChannelLevels> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChannelLevels::levels, ChannelLevels::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The player's race choice. */
    public record ChooseRace(String race) implements CustomPacketPayload {
        public static final Type<ChooseRace> TYPE = new Type<>(id("choose_race"));
        /**
         * Any UTF-8 string decodes here; the handler forwards it unchanged to
         * RpgEvents.chooseRace.
         */
        public static final StreamCodec<ByteBuf, ChooseRace> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ChooseRace::race, ChooseRace::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Fire the player's racial ability. */
    public record UseAbility() implements CustomPacketPayload {
        public static final Type<UseAbility> TYPE = new Type<>(id("use_ability"));
        /**
         * The unit codec writes no bytes and decodes to this same shared instance, which works
         * because the record has no fields.
         */
        public static final StreamCodec<ByteBuf, UseAbility> STREAM_CODEC =
                StreamCodec.unit(new UseAbility());

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Asks the server to open the gear screen. */
    public record OpenGear() implements CustomPacketPayload {
        public static final Type<OpenGear> TYPE = new Type<>(id("open_gear"));
        public static final StreamCodec<ByteBuf, OpenGear> STREAM_CODEC =
                StreamCodec.unit(new OpenGear());

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** An XP gain to show on the client, with its source, level and elite tier. */
    public record XpGain(int amount, String source, int level, int elite)
            implements CustomPacketPayload {
        public static final Type<XpGain> TYPE = new Type<>(id("xp_gain"));
        /**
         * Fields go on the wire in this order (amount, source, level, elite), and both sides
         * decode them in the same order.
         */
        public static final StreamCodec<ByteBuf, XpGain> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, XpGain::amount,
                ByteBufCodecs.STRING_UTF8, XpGain::source,
                ByteBufCodecs.VAR_INT, XpGain::level,
                ByteBufCodecs.VAR_INT, XpGain::elite,
                XpGain::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A skill reaching a new level. */
    public record SkillUp(int skill, int level) implements CustomPacketPayload {
        public static final Type<SkillUp> TYPE = new Type<>(id("skill_up"));
        public static final StreamCodec<ByteBuf, SkillUp> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SkillUp::skill,
                ByteBufCodecs.VAR_INT, SkillUp::level,
                SkillUp::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge uses this version string to decide whether the client's and server's payload
        // registrations match.
        final PayloadRegistrar registrar = event.registrar("3");

        registrar.playToServer(SpendPoints.TYPE, SpendPoints.STREAM_CODEC, (payload, context) -> {
            // A list of the wrong length, say 15 deltas, is dropped silently with no reply, so
            // spend only ever sees one delta per stat.
            if (payload.deltas().size() != AdventureStat.COUNT) {
                return;
            }

            // The boxed list is unboxed here on the network thread, so the queued task captures a
            // plain int array.
            final int[] deltas = payload.deltas().stream().mapToInt(Integer::intValue).toArray();
            if (context.player() instanceof ServerPlayer player) {
                // The boolean from spend is discarded; when the profile rejects the deltas,
                // nothing is committed and the client gets no answer.
                context.enqueueWork(() -> AdventureProgression.spend(player, deltas));
            }
        });

        registrar.playToServer(ChannelLevels.TYPE, ChannelLevels.STREAM_CODEC, (payload, context) -> {
            // A positive request still passes through channel, which re-derives the affordable
            // count from the player's current experience levels. Asking for more levels than the
            // player has cannot overspend.
            if (payload.levels() <= 0) {
                return;
            }

            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> AdventureProgression.channel(player, payload.levels()));
            }
        });

        registrar.playToServer(ChooseRace.TYPE, ChooseRace.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> RpgEvents.chooseRace(player, payload.race()));
            }
        });

        registrar.playToServer(UseAbility.TYPE, UseAbility.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> RaceAbilities.use(player));
            }
        });

        registrar.playToServer(OpenGear.TYPE, OpenGear.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                context.enqueueWork(() -> RpgEvents.openGear(player));
            }
        });

        // Registered with type and codec only; no handler is passed in this call.
        registrar.playToClient(XpGain.TYPE, XpGain.STREAM_CODEC);
        registrar.playToClient(SkillUp.TYPE, SkillUp.STREAM_CODEC);
    }

    private AdventureNetwork() {}
}
