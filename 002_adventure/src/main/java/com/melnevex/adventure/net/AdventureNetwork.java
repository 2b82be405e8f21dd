/*
 * Registers the mod's custom network payloads and defines them as records, each pairing a Type
 * under the melnevex_adventure namespace with a StreamCodec. Six client-to-server payloads get
 * handlers that check the sender is a ServerPlayer, apply any cheap bounds checks, then enqueue
 * the real work (stat spending, level channeling, race choice, ability use, opening gear, spell
 * inscription) onto the server thread. The two server-to-client payloads, XpGain and SkillUp, are
 * registered with codecs only. register must be called from RegisterPayloadHandlersEvent, and
 * every id path must stay distinct.
 */
package com.melnevex.adventure.net;

import com.melnevex.adventure.magic.RuneDeskMenu;
import com.melnevex.adventure.magic.Spell;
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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All networking: the client requests up, and the XP / skill-up events down.
 */
public final class AdventureNetwork {

    /**
     * All payloads share the melnevex_adventure namespace, so the path string alone must differ
     * between payloads.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /** Handlers run on the server main thread after {@code context.enqueueWork}. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string with the peer's during payload negotiation, so it
        // should change whenever a codec below changes shape.
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToServer(SpendPoints.TYPE, SpendPoints.STREAM_CODEC,
                (p, ctx) -> {
                    // The length check runs before anything is queued: a list whose size differs
                    // from AdventureStat.COUNT is dropped, so spend always receives exactly one
                    // delta per stat.
                    if (p.deltas().size() != AdventureStat.COUNT) return;
                    // Unboxes into a fresh int[] before queuing, so the queued lambda captures a
                    // plain array rather than the payload's list.
                    int[] deltas = p.deltas().stream().mapToInt(Integer::intValue).toArray();
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ctx.enqueueWork(() -> AdventureProgression.spend(sp, deltas));
                    }
                });
        registrar.playToServer(ChannelLevels.TYPE, ChannelLevels.STREAM_CODEC,
                (p, ctx) -> {
                    // Zero or negative counts are dropped here, so channel is only ever called
                    // with a positive count; levels = 0 or -3 never reaches the server thread.
                    if (p.levels() <= 0) return;
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ctx.enqueueWork(() -> AdventureProgression.channel(sp, p.levels()));
                    }
                });
        registrar.playToServer(ChooseRace.TYPE, ChooseRace.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // This handler makes no check on the race string; it reaches chooseRace
                        // exactly as decoded.
                        ctx.enqueueWork(() -> RpgEvents.chooseRace(sp, p.race()));
                    }
                });
        registrar.playToServer(UseAbility.TYPE, UseAbility.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ctx.enqueueWork(() -> RaceAbilities.use(sp));
                    }
                });
        registrar.playToServer(OpenGear.TYPE, OpenGear.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ctx.enqueueWork(() -> RpgEvents.openGear(sp));
                    }
                });
        registrar.playToServer(InscribeSpell.TYPE, InscribeSpell.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The menu check sits inside the queued task, so it sees the container
                        // open when the work runs rather than when the packet arrived; if the Rune
                        // Desk is closed by then, nothing is inscribed.
                        ctx.enqueueWork(() -> {
                            if (sp.containerMenu instanceof RuneDeskMenu desk) {
                                desk.inscribe(sp, p.spell());
                            }
                        });
                    }
                });
        // Server-to-client payloads are registered with a type and codec only; no handler is
        // attached in this method.
        registrar.playToClient(XpGain.TYPE, XpGain.STREAM_CODEC);
        registrar.playToClient(SkillUp.TYPE, SkillUp.STREAM_CODEC);
    }

    private AdventureNetwork() {}

    /** Client → server: spend stat points, one delta per stat. */
    public record SpendPoints(List<Integer> deltas) implements CustomPacketPayload {

        public static final Type<SpendPoints> TYPE = new Type<>(id("spend_points"));

        /**
         * Decoding caps the list at 64 VAR_INT entries, so a longer list fails to decode before
         * the AdventureStat.COUNT check ever runs.
         */
        public static final StreamCodec<ByteBuf, SpendPoints> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), SpendPoints::deltas,
                SpendPoints::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: channel {@code levels} vanilla levels. */
    public record ChannelLevels(int levels) implements CustomPacketPayload {

        public static final Type<ChannelLevels> TYPE = new Type<>(id("channel_levels"));

        public static final StreamCodec<ByteBuf, ChannelLevels> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChannelLevels::levels, ChannelLevels::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: choose a race. */
    public record ChooseRace(String race) implements CustomPacketPayload {

        public static final Type<ChooseRace> TYPE = new Type<>(id("choose_race"));

        public static final StreamCodec<ByteBuf, ChooseRace> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ChooseRace::race, ChooseRace::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: use the racial ability. */
    public record UseAbility() implements CustomPacketPayload {

        public static final Type<UseAbility> TYPE = new Type<>(id("use_ability"));

        /**
         * A unit codec writes no bytes and decodes to this one shared instance, since the payload
         * carries no data.
         */
        public static final StreamCodec<ByteBuf, UseAbility> STREAM_CODEC = StreamCodec.unit(new UseAbility());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: open own gear screen. */
    public record OpenGear() implements CustomPacketPayload {

        public static final Type<OpenGear> TYPE = new Type<>(id("open_gear"));

        public static final StreamCodec<ByteBuf, OpenGear> STREAM_CODEC = StreamCodec.unit(new OpenGear());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the player earned adventure xp. */
    public record XpGain(int amount, String source, int level, int elite) implements CustomPacketPayload {

        public static final Type<XpGain> TYPE = new Type<>(id("xp_gain"));

        /**
         * Fields are written and read in exactly this order: amount, source, level, elite.
         * Reordering these pairs changes the wire format for both sides at once.
         */
        public static final StreamCodec<ByteBuf, XpGain> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, XpGain::amount,
                ByteBufCodecs.STRING_UTF8, XpGain::source,
                ByteBufCodecs.VAR_INT, XpGain::level,
                ByteBufCodecs.VAR_INT, XpGain::elite, XpGain::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: inscribe this spell at the open Rune Desk. */
    public record InscribeSpell(Spell spell) implements CustomPacketPayload {

        public static final Type<InscribeSpell> TYPE = new Type<>(id("inscribe_spell"));

        public static final StreamCodec<ByteBuf, InscribeSpell> STREAM_CODEC = StreamCodec.composite(
                Spell.STREAM_CODEC, InscribeSpell::spell, InscribeSpell::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: a skill leveled up. */
    public record SkillUp(int skill, int level) implements CustomPacketPayload {

        public static final Type<SkillUp> TYPE = new Type<>(id("skill_up"));

        /**
         * Two VAR_INTs, skill then level; SkillUp(3, 12) encodes to two bytes, because each value
         * under 128 fits in one VAR_INT byte.
         */
        public static final StreamCodec<ByteBuf, SkillUp> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SkillUp::skill,
                ByteBufCodecs.VAR_INT, SkillUp::level, SkillUp::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
