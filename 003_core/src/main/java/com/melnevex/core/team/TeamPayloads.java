/*
 * Declares the team network payloads: a View snapshot of teams and invites, an Act request naming
 * an Action with a team id, target UUID, text and integer, and a Notice carrying a result flag and
 * message. Each record's StreamCodec lists its fields in wire order, so both ends must share these
 * definitions exactly. Strings and lists carry fixed maximum sizes, which bound what one packet
 * may hold. All payload types are keyed under the melnevex_core namespace through id().
 */
package com.melnevex.core.team;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class TeamPayloads
{
    /** The all-zero id, standing for no player. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    /** One member row on the wire. */
    public record MemberView(UUID id, String name, TeamRole role, boolean online)
    {
        /**
         * Field order here is the wire order. Minecraft's UTF-8 string codec rejects names longer
         * than 64 characters.
         */
        static final StreamCodec<ByteBuf, MemberView> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, MemberView::id,
                ByteBufCodecs.stringUtf8(64), MemberView::name,
                TeamRole.STREAM_CODEC, MemberView::role,
                ByteBufCodecs.BOOL, MemberView::online,
                MemberView::new);
    }

    /** One team, as this player sees it. */
    public record TeamView(
            int id,
            String name,
            int color,
            TeamRole mine,
            boolean hidden,
            List<MemberView> members,
            boolean friendlyFire
    )
    {
        /**
         * Same as the canonical constructor with friendlyFire false.
         */
        public TeamView(final int id, final String name, final int color, final TeamRole mine,
                        final boolean hidden, final List<MemberView> members)
        {
            this(id, name, color, mine, hidden, members, false);
        }

        /**
         * Seven fields in this order. The id travels as a VarInt and the color as a fixed
         * four-byte int. A team carries at most 50 member rows, and the name at most 96
         * characters.
         */
        static final StreamCodec<ByteBuf, TeamView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TeamView::id,
                ByteBufCodecs.stringUtf8(96), TeamView::name,
                ByteBufCodecs.INT, TeamView::color,
                TeamRole.STREAM_CODEC, TeamView::mine,
                ByteBufCodecs.BOOL, TeamView::hidden,
                MemberView.STREAM_CODEC.apply(ByteBufCodecs.list(50)), TeamView::members,
                ByteBufCodecs.BOOL, TeamView::friendlyFire,
                TeamView::new);
    }

    /** One pending invitation. */
    public record InviteView(int team, String teamName, int color, String fromName, TeamRole role, int secondsLeft)
    {
        /**
         * secondsLeft is sent as a VarInt, and the team and sender names are limited to 96 and 64
         * characters.
         */
        static final StreamCodec<ByteBuf, InviteView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InviteView::team,
                ByteBufCodecs.stringUtf8(96), InviteView::teamName,
                ByteBufCodecs.INT, InviteView::color,
                ByteBufCodecs.stringUtf8(64), InviteView::fromName,
                TeamRole.STREAM_CODEC, InviteView::role,
                ByteBufCodecs.VAR_INT, InviteView::secondsLeft,
                InviteView::new);
    }

    /** The full snapshot: the player's teams and invites. */
    public record View(List<TeamView> teams, List<InviteView> invites) implements CustomPacketPayload
    {
        public static final View EMPTY = new View(List.of(), List.of());

        public static final Type<View> TYPE = new Type<>(id("teams_view"));

        /**
         * A snapshot holds at most 64 teams and 64 invites; longer lists fail to encode or decode.
         */
        public static final StreamCodec<ByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                TeamView.STREAM_CODEC.apply(ByteBufCodecs.list(64)), View::teams,
                InviteView.STREAM_CODEC.apply(ByteBufCodecs.list(64)), View::invites,
                View::new);

        @Override
        public Type<View> type()
        {
            return TYPE;
        }
    }

    /** Every team action as one wire enum; an unknown id reads as ACCEPT. */
    public enum Action
    {
        CREATE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, ROLE, COLOR, RENAME, DISBAND, MOVE, HIDE, FRIENDLY_FIRE;

        /**
         * Wire ids are the constant ordinals, so CREATE is 0 and FRIENDLY_FIRE is 12. Reordering
         * or inserting constants changes what each id means on the other side.
         */
        static final StreamCodec<ByteBuf, Action> STREAM_CODEC = ByteBufCodecs.idMapper(
                i -> (i >= 0 && i < Action.values().length) ? Action.values()[i] : ACCEPT, Action::ordinal);
    }

    /** One action request from the client. */
    public record Act(Action action, int team, UUID target, String text, int value) implements CustomPacketPayload
    {
        public static final Type<Act> TYPE = new Type<>(id("teams_act"));

        /**
         * The action is followed by a VarInt team id, a UUID, text of up to 256 characters, and a
         * VarInt value, always in this order.
         */
        public static final StreamCodec<ByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                Action.STREAM_CODEC, Act::action,
                ByteBufCodecs.VAR_INT, Act::team,
                UUIDUtil.STREAM_CODEC, Act::target,
                ByteBufCodecs.stringUtf8(256), Act::text,
                ByteBufCodecs.VAR_INT, Act::value,
                Act::new);

        @Override
        public Type<Act> type()
        {
            return TYPE;
        }
    }

    /** The outcome of one action: success flag and message. */
    public record Notice(boolean ok, Component text) implements CustomPacketPayload
    {
        public static final Type<Notice> TYPE = new Type<>(id("notice"));

        /**
         * The text is encoded with the context-free component codec from ComponentSerialization.
         */
        public static final StreamCodec<ByteBuf, Notice> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Notice::ok,
                ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, Notice::text,
                Notice::new);

        @Override
        public Type<Notice> type()
        {
            return TYPE;
        }
    }

    /** The most invitations one snapshot carries. */
    public static final int MAX_INVITES_SHOWN = 64;

    /**
     * Every payload type is keyed in one namespace: "teams_view" becomes melnevex_core:teams_view.
     */
    private static Identifier id(final String path)
    {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * Holder for nested types and constants only; never instantiated.
     */
    private TeamPayloads()
    {
    }
}
