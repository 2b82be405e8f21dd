package com.melnevex.magic.net;

import com.melnevex.magic.cast.Place;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.spell.Spell;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The magic payloads: the desk's inscription up to the server; the desk's place, progress
 * moments and the practice rules down to the client.
 */
public final class MagicNetwork {

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * The client side of the three client-bound payloads is handled in MagicClient; here they
     * are only declared, so a dedicated server knows them too.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under version "1"; both sides of a connection register them
        // through this same method.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Inscribe.TYPE, Inscribe.STREAM_CODEC, (p, ctx) -> {
            // Only a server-side player is handled, so a non-server sender never reaches the desk.
            if (ctx.player() instanceof ServerPlayer sp) {
                // The desk is looked up when the task runs, so a menu closed meanwhile is skipped.
                ctx.enqueueWork(() -> {
                    // Nothing happens unless the sender's open menu is a Rune Desk at the moment
                    // the task runs.
                    if (sp.containerMenu instanceof RuneDeskMenu desk) desk.inscribe(sp, p.spell());
                });
            }
        });
        registrar.playToClient(DeskPlace.TYPE, DeskPlace.STREAM_CODEC);
        registrar.playToClient(Moment.TYPE, Moment.STREAM_CODEC);
        registrar.playToClient(Rules.TYPE, Rules.STREAM_CODEC);
    }

    /** Client → server: inscribe this spell at the open Rune Desk. */
    public record Inscribe(Spell spell) implements CustomPacketPayload {
        public static final Type<Inscribe> TYPE = new Type<>(id("inscribe"));
        /**
         * Wire format is just the spell; any change to Spell.STREAM_CODEC changes this payload
         * too.
         */
        public static final StreamCodec<ByteBuf, Inscribe> STREAM_CODEC = StreamCodec.composite(
                Spell.STREAM_CODEC, Inscribe::spell, Inscribe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the place the open desk stands in, so the desk prices spells there. */
    public record DeskPlace(Place place) implements CustomPacketPayload {
        public static final Type<DeskPlace> TYPE = new Type<>(id("desk_place"));
        public static final StreamCodec<ByteBuf, DeskPlace> STREAM_CODEC = StreamCodec.composite(
                Place.STREAM_CODEC, DeskPlace::place, DeskPlace::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One school's pace before and after a rank; school "" is the whole book. */
    public record Shift(String school, int before, int after) {
        /**
         * Fields are written in the listed order; reordering them breaks reading on the other
         * side.
         */
        public static final StreamCodec<ByteBuf, Shift> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Shift::school,
                ByteBufCodecs.VAR_INT, Shift::before,
                ByteBufCodecs.VAR_INT, Shift::after, Shift::new);
    }

    /**
     * Server → client: a progress moment. Kinds: 0 mark (value = mark ordinal), 1 rank (value =
     * new rank, weight and shifts), 2 rested, 3 released.
     */
    public record Moment(int kind, String school, int value, float weight, List<Shift> shifts)
            implements CustomPacketPayload {
        public static final Type<Moment> TYPE = new Type<>(id("moment"));
        /**
         * The field order here is the wire order. Kinds that do not use school, value, weight or
         * shifts still send them.
         */
        public static final StreamCodec<ByteBuf, Moment> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Moment::kind,
                ByteBufCodecs.STRING_UTF8, Moment::school,
                ByteBufCodecs.VAR_INT, Moment::value,
                ByteBufCodecs.FLOAT, Moment::weight,
                Shift.STREAM_CODEC.apply(ByteBufCodecs.list()), Moment::shifts, Moment::new);

        public Moment {
            // Copies the list so it cannot change after construction; List.copyOf rejects a null
            // list or null entries.
            shifts = List.copyOf(shifts);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the practice game rules. */
    public record Rules(int breadthBase, boolean rankWeight) implements CustomPacketPayload {
        public static final Type<Rules> TYPE = new Type<>(id("rules"));
        /**
         * The field order here is the wire order: breadthBase, then rankWeight.
         */
        public static final StreamCodec<ByteBuf, Rules> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Rules::breadthBase,
                ByteBufCodecs.BOOL, Rules::rankWeight, Rules::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private MagicNetwork() {}
}
